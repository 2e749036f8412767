/*
 * Guice private module exposing the redirect URI verifier and the OpenID Connect authorization
 * code grant settings used when validating OAuth2 requests.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2AsCentricRedirectUriVerifier;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectUriVerifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class OAuth2RequestValidationModule extends PrivateModule {

    @Provides
    @Exposed
    OAuth2RedirectUriVerifier redirectUriVerifier(OAuth2AuthorizationServerConfigSpec asConfig) {
        // Unscoped, so each injection gets a new verifier over the client loader of the
        // authorization server configuration.
        return new OAuth2AsCentricRedirectUriVerifier(asConfig.getClientLoader());
    }

    @Provides
    @Exposed
    OpenIdConnectAuthorizationCodeGrantSettings provideOpenIdConnectAuthorizationCodeGrantSettings(
            Optional<OpenIdConnectAuthorizationCodeGrantSettings> codeGrantSettings) {
        // Unwraps the optional settings; when they are empty, injecting them fails with a
        // FailureException instead of supplying null.
        return codeGrantSettings.orElseThrow(() -> new FailureException("OpenID Connect Authorization Code Grant not configured"));
    }

    @Override
    protected void configure() {}
}
