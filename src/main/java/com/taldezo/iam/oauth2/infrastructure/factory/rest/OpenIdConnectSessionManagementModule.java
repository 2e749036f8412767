/*
 * Wires OpenID Connect session management from the optional section of the authorization server
 * configuration. The availability flag is always exposed and records whether that section exists.
 * The settings are unwrapped only when something asks for them. The service is exposed in request
 * scope.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.service.OpenIdConnectSessionManagementService;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OpenIdConnectSessionManagementAvailability;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class OpenIdConnectSessionManagementModule extends PrivateModule {

    /**
     * Exposed and safe to inject either way; false when session management is not configured.
     */
    @Provides
    @Exposed
    OpenIdConnectSessionManagementAvailability provideSessionManagementAvailability(OAuth2AuthorizationServerConfigSpec configSpec) {
        return new OpenIdConnectSessionManagementAvailability(configSpec.getOpenIDConnectSessionManagement().isPresent());
    }

    /**
     * Optional.orElseThrow throws NoSuchElementException when the section is missing. It fails
     * only when the service or another consumer is actually created, so callers should check the
     * availability flag first.
     */
    @Provides
    OpenIdConnectSessionManagementSettings provideSessionManagementSettings(OAuth2AuthorizationServerConfigSpec configSpec) {
        return configSpec.getOpenIDConnectSessionManagement().orElseThrow();
    }

    @Override
    protected void configure() {
        // A just-in-time binding: Guice builds the service through its injectable constructor,
        // once per HTTP request.
        bind(OpenIdConnectSessionManagementService.class).in(RequestScoped.class);
        expose(OpenIdConnectSessionManagementService.class);
    }
}
