/*
 * Exposes the OpenID Connect UserInfo service, taken from the authorization server configuration
 * once per HTTP request. The message is what checkPresent reports when the endpoint is not
 * configured.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.service.userinfo.OpenIDConnectUserInfoService;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class OpenIdConnectUserInfoServiceModule extends PrivateModule {

    /**
     * Request scoped, so the configuration is asked for the service at most once per request, with
     * the reporting service passed in.
     */
    @Provides
    @RequestScoped
    @Exposed
    OpenIDConnectUserInfoService provideUserInfoService(
            OAuth2AuthorizationServerConfigSpec configSpec,
            OAuth2ReportingService reporting
    ) {
        return ServiceConfigurationException.checkPresent(configSpec.openIdConnectUserInfoService(reporting), "UserInfo Endpoint not configured.");
    }

    @Override
    protected void configure() {
    }

}
