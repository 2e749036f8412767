/*
 * Supplies what a device edit step needs: the current device ID from the flow attributes, a
 * validator for edited device data, and the Airlock2FA user for the logged-in user. The validator
 * gets user information through a Supplier, so the remote lookup runs only when validation calls
 * get(). The Airlock2FAUser that the Supplier depends on is resolved, and may fail, as soon as the
 * Supplier is provided. Settings come from the step config and stay private.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FADeviceEditStepConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FACurrentDeviceIdFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceChangeDataValidator;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceEditData;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.function.Supplier;

@ModuleForConfig(Airlock2FADeviceEditStepConfig.class)
public class Airlock2FADeviceEditStepModule extends Airlock2FAModuleForConfigBase {

    @Exposed
    @Provides
    Airlock2FACurrentDeviceIdFlowAttribute provideAirlock2FACurrentDeviceIdFlowAttribute(FlowAttributeRepository attributes) {
        // Unscoped, so the lookup repeats on each injection, and a flow with no current device ID
        // attribute fails injection with FailureException.
        return attributes.tryGetAttribute(Airlock2FACurrentDeviceIdFlowAttribute.class)
                .orElseThrow(() -> new FailureException("Current device ID not found."));
    }

    @Provides
    @Exposed
    Validator<Airlock2FADeviceEditData> provideDeviceChangeValidator(Airlock2FADeviceEditStepConfig config,
                                                                     Supplier<Airlock2FAUserInformation> userInformationSupplier) {
        // The supplier itself is passed, not its value, so no user information is fetched until
        // the validator asks for it.
        return Airlock2FADeviceChangeDataValidator.builder()
                .displayNameField("displayName")
                .ensureUniqueDisplayNames(config.enforceUniqueDisplayNames())
                .userInformation(userInformationSupplier)
                .build();
    }

    @Provides
    Supplier<Airlock2FAUserInformation> provideAirlock2FAUserInfo(Airlock2FAUser airlock2FAUser,
                                                                  Airlock2FAUserInformationService service) {
        // Looks up the account ID each time get() is called, and an absent account throws
        // FailureException naming the IAM user ID value.
        return () -> service.getUser(airlock2FAUser.getAccountId()).orElseThrow(() -> new FailureException(
                "User '%s' does not have an Airlock 2FA account. This is required for validating the changed device data."
                        .formatted(airlock2FAUser.getIamUserId().getValue())));
    }

    @Provides
    @Exposed
    Airlock2FAUser provideAirlock2FAUser(Airlock2FAUserRepository repository, User user) {
        // Throws FailureException when the user has no Airlock2FA account, so the validator cannot
        // be built for such users either, because it needs this user through the supplier. The
        // message formats the user ID with %s.
        return repository.findBy(user.getId())
                .orElseThrow(() -> new FailureException(
                        String.format("User '%s' does not have an Airlock 2FA account", user.getId())));
    }

    /**
     * Not exposed; only bindings inside this module and its base can use it.
     */
    @Provides
    Airlock2FASettings provideAirlock2FASettings(Airlock2FADeviceEditStepConfig config) {
        return config.getAirlock2faSettings();
    }
}
