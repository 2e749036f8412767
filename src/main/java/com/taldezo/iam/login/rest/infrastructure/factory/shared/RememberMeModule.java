/*
 * Derives the remember-me settings from the optional target-applications config and turns them
 * into a cookie builder. The providers form a chain: optional config, then mandatory config, then
 * builder, each one feeding the next. Injecting the builder or the plain config fails with a
 * configuration error when remember-me is not configured. The Optional binding lets other code
 * test for remember-me without failing.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeCookie;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class RememberMeModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<RememberMeConfig> provideOptionalRememberMeConfig(Optional<TargetApplicationsConfig> authConfig) {
        // Empty both when the target-applications config is absent and when it carries no
        // remember-me config.
        return authConfig.flatMap(config -> Optional.ofNullable(config.getRememberMeConfig()));
    }

    @Provides
    @Exposed
    RememberMeConfig provideRememberMeConfig(Optional<RememberMeConfig> rememberMeConfigOptional) {
        return ServiceConfigurationException.checkPresent(
            rememberMeConfigOptional,
            "Remember-Me config must be present."
        );
    }

    @Provides
    @Exposed
    RememberMeCookie.RememberMeCookieBuilder provideRememberMeCookieBuilder(RememberMeConfig config, ContextPath contextPath) {
        // The builder is returned unfinished so that callers can set the remaining cookie fields.
        // The cookie path depends on the current context path. Max age is the lifetime in whole
        // seconds narrowed to int; for example, a 14-day lifetime gives 1,209,600.
        return RememberMeCookie.builder()
            .name(config.getCookieName())
            .domain(config.getCookieDomain())
            .path(config.getCookiePath(contextPath.getPath()))
            .maxAge(
                Long.valueOf(
                    config.getRememberMeLifetimeDuration().toSeconds()
                ).intValue()
            );
    }


    @Override
    protected void configure() {
    }
}
