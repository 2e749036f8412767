/*
 * Exposes token revocation from the authorization server configuration, once per HTTP request. The
 * revocation service is exposed as an Optional, so consumers must handle the not-configured case
 * themselves. The client authentication service always resolves to some instance, falling back to
 * one that authenticates nothing.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationService;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2TokenRevocationClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class TokenRevocationServiceModule extends PrivateModule {

    /**
     * Returns the configuration's Optional as is; an empty Optional means revocation is not
     * configured, and no exception is thrown here.
     */
    @Provides
    @RequestScoped
    @Exposed
    Optional<OAuth2TokenRevocationService> provideService(OAuth2AuthorizationServerConfigSpec configSpec) {
        return configSpec.getTokenRevocationService();
    }


    /**
     * Unlike the service above, this binding is never empty.
     */
    @Provides
    @RequestScoped
    @Exposed
    OAuth2TokenRevocationClientAuthenticationService<OAuth2ClientAuthenticationPayload> provideAuthenticationService(OAuth2AuthorizationServerConfigSpec configSpec, OAuth2ReportingService reportingService) {
        // When the configuration has no revocation authentication service, the fallback lambda
        // returns Optional.empty() for every payload, so no client is ever authenticated.
        return configSpec
                .getTokenRevocationAuthenticationService(reportingService)
                .orElse(payload -> Optional.empty());
    }


    @Override
    protected void configure() {
    }

}
