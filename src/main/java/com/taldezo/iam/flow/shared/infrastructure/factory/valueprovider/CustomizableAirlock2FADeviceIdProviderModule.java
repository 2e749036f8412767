/*
 * Supplies the Guice bindings a customizable Airlock 2FA device-ID provider needs. The current
 * principal is resolved to a user ID, and that ID is looked up in the Airlock 2FA user repository.
 * The Airlock 2FA settings are read straight from the module's config. The user lookup is marked
 * @Exposed, while the settings binding is not.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.CustomizableAirlock2FADeviceIdsProviderConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CustomizableAirlock2FADeviceIdsProviderConfig.class)
public class CustomizableAirlock2FADeviceIdProviderModule extends Airlock2FAModuleForConfigBase {

    /**
     * Provides the {@link Airlock2FAUser} corresponding to the given user.
     *
     * @param airlock2FAUserRepository the repository
     * @param user                     the current user
     * @return the {@link Airlock2FAUser} corresponding to the given user
     */
    @Provides
    @Exposed
    Optional<Airlock2FAUser> provideAirlock2FAUser(Airlock2FAUserRepository airlock2FAUserRepository,
                                                   PrincipalInfo user) {

        // Only a known identity is accepted. If the principal has none, a FailureException is
        // thrown here, so injecting the Optional user fails rather than yielding an empty result.
        UserId userIdentity = user.getKnownIdentity()
            .map(UserIdentity::id)
            .orElseThrow(() -> new FailureException(
                "User identity could not be found. This is needed in order to provide the IDs of the Airlock 2FA devices."
            ));

        // Whatever Optional the repository returns is handed on unchanged, so an empty lookup
        // reaches consumers instead of failing.
        return airlock2FAUserRepository.findBy(userIdentity);
    }

    @Provides
    Airlock2FASettings provideAirlock2FASettings(CustomizableAirlock2FADeviceIdsProviderConfig config) {
        return config.getAirlock2faSettings();
    }

}
