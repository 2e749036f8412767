/*
 * Unwraps the optional resource endpoint config from the authorization server config for each
 * request, exposing it as a required binding.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2ResourceEndpointConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class OAuth2ResourceEndpointConfigModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    OAuth2ResourceEndpointConfig provideOAuth2ResourceEndpointConfig(
            final OAuth2AuthorizationServerConfigSpec configSpec) {
        // An absent config fails through checkPresent with the given message, not with an empty
        // value.
        return ServiceConfigurationException.checkPresent(configSpec.getOAuth2ResourceEndpointConfig(),
                "OAuth 2.0 Resource Endpoint configuration is required");
    }

    @Override
    protected void configure() {

    }

}
