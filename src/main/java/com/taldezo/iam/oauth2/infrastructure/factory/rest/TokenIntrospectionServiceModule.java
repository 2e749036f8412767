/*
 * Wires token introspection from the authorization server configuration. The introspection
 * settings are resolved once per HTTP request and kept private. The introspection service and a
 * Basic authentication checker are both derived from that one settings instance and exposed. If
 * introspection is not configured, resolving the settings fails with the given message.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.introspection.TokenIntrospectionSettings;
import com.taldezo.iam.oauth2.application.service.introspection.BasicAuthTokenIntrospectionAuthService;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionAuthService;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionService;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class TokenIntrospectionServiceModule extends PrivateModule {

    /**
     * Request scoping lets both exposed providers below share one settings instance per request
     * instead of resolving the configuration twice.
     */
    @Provides
    @RequestScoped
    TokenIntrospectionSettings provideTokenIntrospectionSettings(OAuth2AuthorizationServerConfigSpec configSpec) {
        return ServiceConfigurationException.checkPresent(configSpec.getTokenIntrospectionSettings(),
                "Token Introspection endpoint not configured.");
    }

    /**
     * The service is whatever the settings hold; nothing is built here.
     */
    @Provides
    @RequestScoped
    @Exposed
    TokenIntrospectionService provideTokenIntrospectionService(TokenIntrospectionSettings intrSettings) {
        return intrSettings.getTokenIntrospectionService();
    }

    /**
     * Bound under the TokenIntrospectionAuthService interface, so consumers get this Basic
     * authentication implementation.
     */
    @Provides
    @RequestScoped
    @Exposed
    TokenIntrospectionAuthService provideBasicAuthValidationService(
            TokenIntrospectionSettings intrSettings,
            OAuth2ReportingService oAuth2ReportingService
    ) {
        // The charset and the allowed username and password combinations both come from the
        // settings' authentication configuration. A logger named after the implementation class
        // and the reporting service are also passed in.
        return new BasicAuthTokenIntrospectionAuthService(
                intrSettings.getAuthenticationConfig().getCharset(),
                intrSettings.getAuthenticationConfig().getUsernamePasswordCombinations(),
                ELoggerFactory.getLogger(BasicAuthTokenIntrospectionAuthService.class),
                oAuth2ReportingService
        );
    }

    @Override
    protected void configure() {
    }

}
