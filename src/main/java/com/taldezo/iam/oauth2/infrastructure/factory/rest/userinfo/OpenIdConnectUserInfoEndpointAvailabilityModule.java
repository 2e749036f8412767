/*
 * Exposes whether the OpenID Connect UserInfo endpoint is enabled for the authorization server
 * that the current request resolves to.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.userinfo;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OpenIdConnectUserInfoEndpointAvailability;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class OpenIdConnectUserInfoEndpointAvailabilityModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    OpenIdConnectUserInfoEndpointAvailability provideOpenIdConnectUserInfoEndpointAvailability(
        OAuth2AuthorizationServerConfigSpec configSpec) {
        return new OpenIdConnectUserInfoEndpointAvailability(configSpec.isOpenIdConnectUserInfoEndpointEnabled());
    }

    @Override
    protected void configure() { }
}
