/*
 * Provides the remember-me token service implementation, supported by two private bindings derived
 * from the optional RememberMeConfig: an optional common repository and a settings object. Only
 * RememberMeTokenService is exposed; the two helper bindings stay inside this module.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeCommonRepository;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeTokenService;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeTokenServiceImpl;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeTokenServiceSettings;
import com.taldezo.iam.common.infrastructure.rememberme.RememberMeCommonRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class RememberMeTokenServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(RememberMeTokenService.class).to(RememberMeTokenServiceImpl.class);
        expose(RememberMeTokenService.class);
    }

    @Provides
    Optional<RememberMeCommonRepository> provideRememberMeCommonRepository(
        final Optional<RememberMeConfig> rememberMeConfig
    ) {
        // Empty when no remember-me config exists. Otherwise a new repository is built on the
        // config's database settings each time it is injected.
        return rememberMeConfig.map(RememberMeTokenServiceModule::rememberMeCommonRepository);
    }

    @Provides
    RememberMeTokenServiceSettings provideRememberMeTokenServiceSettings(
        final Optional<RememberMeConfig> rememberMeConfig
    ) {
        // Without remember-me config, both flags are false. With config, the password-change flag
        // is passed first and the user-locked flag second, matching the constructor order.
        return rememberMeConfig
            .map(config -> new RememberMeTokenServiceSettings(
                config.isRemoveRememberMeTokensOnPasswordChanges(),
                config.isRemoveRememberMeTokensOnUserLocked()
            ))
            .orElse(new RememberMeTokenServiceSettings(false, false));
    }

    private static RememberMeCommonRepository rememberMeCommonRepository(final RememberMeConfig config) {
        return new RememberMeCommonRepositoryImpl(config.getRepository().jooqConfig());
    }
}
