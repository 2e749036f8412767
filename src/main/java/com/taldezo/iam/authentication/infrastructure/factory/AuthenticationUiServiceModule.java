/*
 * Builds the request-scoped AuthenticationUiService and offers it two ways: directly, and as an
 * Optional that is filled only when an AuthenticationUiConfig is bound. The
 * TargetApplicationsConfig is taken out of its Optional binding and stays private to this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfig;
import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationUiService;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

/** Assembles the AuthenticationUiService, needed to render UIs in the login flow. */
public final class AuthenticationUiServiceModule extends PrivateModule {

    /**
     * Turns the optional target-applications binding into a required one. checkPresent is given
     * the message for the case where no configuration is present.
     */
    @Provides
    TargetApplicationsConfig provideAuthenticationFlowsConfig(
            Optional<TargetApplicationsConfig> authenticationFlowsConfig) {
        return ServiceConfigurationException.checkPresent(authenticationFlowsConfig,
                "An authentication flows configuration must be present");
    }

    /**
     * The Provider lets the service be built only inside map, so only when the UI config is
     * present. With no config the result is Optional.empty() and no service is constructed.
     */
    @Provides
    @Exposed
    Optional<AuthenticationUiService> provideOptionalAuthenticationUiService(
            Optional<AuthenticationUiConfig> authenticationUiConfig,
            Provider<AuthenticationUiService> uiService) {
        // presence of the service depends on presence of the config..
        return authenticationUiConfig.map(config -> uiService.get());
    }

    @Override
    protected void configure() {

        // Request scope means the direct binding and the Optional share one instance within a
        // request.
        bind(AuthenticationUiService.class).in(RequestScoped.class);
        expose(AuthenticationUiService.class);
    }
}
