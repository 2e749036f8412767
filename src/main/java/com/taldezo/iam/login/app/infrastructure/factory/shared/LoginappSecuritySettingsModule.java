/*
 * Derives per-request security objects from the current Loginapp's SecurityConfig. A private
 * SecurityConfig provider feeds the exposed SecuritySettings and the private
 * UsernameFilterSettings. The exposed username validation service is created inside this module,
 * so it can use those private bindings.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.service.username.UsernameFilterSettings;
import com.taldezo.iam.common.domain.service.username.UsernameValidationService;
import com.taldezo.iam.common.domain.service.username.UsernameValidationServiceImpl;
import com.taldezo.iam.common.infrastructure.filter.security.SecuritySettings;
import com.taldezo.iam.login.app.application.configuration.SecurityConfig;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.time.Duration;

public final class LoginappSecuritySettingsModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    SecuritySettings provideSecuritySettings(SecurityConfig config) {
        // The config stores the fixed response duration in milliseconds; for example, 500 becomes
        // a Duration of 500 ms.
        return new SecuritySettings(config.getCorsSettings(),
                config.isCsrfProtected(),
                Duration.ofMillis(config.getFixedResponseDuration()));
    }

    @Provides
    @RequestScoped
    UsernameFilterSettings provideUsernameFilterSettings(SecurityConfig config) {
        // Not exposed; only objects constructed within this module can inject it.
        return new UsernameFilterSettings(config.getUsernameFilterPattern());
    }

    @Provides
    @RequestScoped
    SecurityConfig provideSecurityConfig(Loginapp loginapp) {
        // Kept private, so other modules take security data from SecuritySettings rather than from
        // the raw config.
        return loginapp.getSecuritySettings();
    }

    @Override
    protected void configure() {
        bind(UsernameValidationService.class).to(UsernameValidationServiceImpl.class).in(RequestScoped.class);
        expose(UsernameValidationService.class);
    }
}
