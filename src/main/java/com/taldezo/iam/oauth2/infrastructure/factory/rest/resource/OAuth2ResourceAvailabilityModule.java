/*
 * Works out per request whether the resource named in the request is configured, wrapping the
 * answer in an availability object. It reads the optional resource endpoint config from the
 * authorization server config and searches its resource list for a matching name.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2ResourceEndpointConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceName;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2ResourceAvailability;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class OAuth2ResourceAvailabilityModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    OAuth2ResourceAvailability provideOAuth2ResourceAvailability(
            final OAuth2AuthorizationServerConfigSpec configSpec,
            final OAuth2ResourceName resourceName) {
        return new OAuth2ResourceAvailability(isAvailable(configSpec, resourceName));
    }

    /**
     * Yields false when no resource endpoint config exists at all, instead of failing.
     */
    private boolean isAvailable(
            final OAuth2AuthorizationServerConfigSpec configSpec,
            final OAuth2ResourceName resourceName) {
        return configSpec.getOAuth2ResourceEndpointConfig()
                .map(endpointConfig -> findResource(endpointConfig, resourceName))
                .orElse(false);
    }

    /**
     * Exact, case-sensitive string match: a request for "profile" finds a resource named "profile"
     * but not "Profile". An empty resource list always yields false.
     */
    private boolean findResource(
            final OAuth2ResourceEndpointConfig endpointConfig,
            final OAuth2ResourceName resourceName) {
        return endpointConfig.getResources().stream()
                .anyMatch(resourceConfig -> resourceConfig.getResourceName().equals(resourceName.getName()));
    }

    @Override
    protected void configure() {

    }
}
