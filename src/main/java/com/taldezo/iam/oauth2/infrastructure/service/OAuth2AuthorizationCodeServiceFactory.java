/*
 * Static factory that wires authorization-code services from server-wide configuration and grant
 * settings. The code generator takes token storage, random generation and hashing from the server
 * config, and the code lifetime from the grant settings. The OpenID Connect redirect-URI generator
 * also gets a session-state calculator and an ID-token factory for the hybrid flow. That factory
 * receives lambdas, so the hybrid-flow ID-token settings and issuer are looked up only when those
 * lambdas are invoked, not when the factory is built. The plain OAuth 2.0 generator needs only the
 * logger and token representation.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.session.OpenIDProviderUserAgentState;
import com.taldezo.iam.oauth2.domain.model.session.OpenIdConnectSessionStateCalculator;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectIdTokenSettings;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AuthorizationCodeGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AuthorizationCodeGeneratorImpl;
import com.taldezo.iam.oauth2.domain.service.token.OpenIdConnectSignedIdTokenFactory;

import java.util.Optional;

/**
 * Factory for the service instances related to the "authorization code" Grant Type used by OAuth 2.0 and OpenID
 * Connect.
 */
public final class OAuth2AuthorizationCodeServiceFactory {
    /**
     * Private so the class is used only through its static methods.
     */
    private OAuth2AuthorizationCodeServiceFactory() {
    }

    public static OAuth2AuthorizationCodeGenerator authorizationCodeGenerator(OAuth2OidcAuthorizationCodeGrantSettings grantConfig,
                                                                              OAuth2AuthorizationServerConfigSpec asConfig) {
        return OAuth2AuthorizationCodeGeneratorImpl.builder()
                .tokenDataProvider(asConfig.getTokenDataProvider())
                .randomTokenGenerator(asConfig.getRandomTokenGenerator())
                .passwordHash(asConfig.getTokenHash())
                .authorizationCodeExpiresIn(grantConfig.getAuthorizationCodeExpiresIn())
                .build();
    }

    public static OpenIdConnectCodeGrantRedirectUriGeneratorImpl oidcCodeGrantUriGenerator(OAuth2AuthorizationServerConfigSpec asConfig,
                                                                                           Optional<OpenIDProviderUserAgentState> openIDProviderUserAgentState,
                                                                                           ELogger integrationLogger) {
        return new OpenIdConnectCodeGrantRedirectUriGeneratorImpl(integrationLogger,
                asConfig.tokenRepresentation(),
                new OpenIdConnectSessionStateCalculator(openIDProviderUserAgentState),
                hybridFlowSignedIdTokenFactory(asConfig));
    }

    public static OAuth2CodeGrantRedirectUriGeneratorImpl oauth2CodeGrantUriGenerator(OAuth2AuthorizationServerConfigSpec asConfig,
                                                                                      ELogger integrationLogger) {
        return new OAuth2CodeGrantRedirectUriGeneratorImpl(integrationLogger, asConfig.tokenRepresentation());
    }

    /**
     * All three arguments are deferred lambdas. A missing hybrid-flow configuration or issuer
     * therefore fails only when the signer or settings are first requested. A missing issuer then
     * fails through orElseThrow with NoSuchElementException.
     */
    private static OpenIdConnectSignedIdTokenFactory hybridFlowSignedIdTokenFactory(OAuth2AuthorizationServerConfigSpec asConfig) {
        return new OpenIdConnectSignedIdTokenFactoryImpl(
                () -> asConfig::getIntegrationLogger,
                () -> hybridFlowIdToken(asConfig).signer(),
                () -> new OpenIdConnectSignedIdTokenFactorySettings(asConfig.getIssuerId().orElseThrow()));
    }

    private static OpenIdConnectIdTokenSettings hybridFlowIdToken(OAuth2AuthorizationServerConfigSpec asConfig) {
        // Two separate checks give different FailureException messages: one when hybrid flow is
        // not configured at all, and one when it exists but has no ID-token settings.
        return asConfig.getHybridFlowSettings()
                .orElseThrow(() -> new FailureException("OpenID Connect Hybrid Flow not configured"))
                .getIdTokenSettings()
                .orElseThrow(() -> new FailureException("OpenID Connect Hybrid Flow ID Token is not configured"));
    }
}
