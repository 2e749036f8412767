/*
 * Provides access checking for the OpenID Connect UserInfo endpoint. Bearer access tokens are
 * extracted from requests according to the configured token representation. The exposed access
 * object wraps the access token validator. The extraction service binding is not exposed.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.infrastructure.credential.OAuth2AccessTokenExtractionService;
import com.taldezo.iam.oauth2.infrastructure.credential.OAuth2BearerAccessTokenExtraction;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2AccessTokenAccessValidator;
import com.taldezo.iam.oauth2.infrastructure.validation.OpenIdConnectUserInfoAccess;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public class OpenIdConnectUserInfoAccessModule extends PrivateModule {

    /**
     * Not exposed and not scoped; each injection inside this module gets a new extractor for the
     * configured token representation.
     */
    @Provides
    OAuth2AccessTokenExtractionService provideAccessTokenExtraction(OAuth2AuthorizationServerConfigSpec configSpec) {
        return new OAuth2BearerAccessTokenExtraction(configSpec.tokenRepresentation());
    }

    /**
     * The validator is not bound in this module, so it comes from elsewhere in the injector or
     * from a just-in-time binding.
     */
    @Provides
    @Exposed
    OpenIdConnectUserInfoAccess provideUserInfoAccess(OAuth2AccessTokenAccessValidator validator) {
        return new OpenIdConnectUserInfoAccess(validator);
    }

    @Override
    protected void configure() {
    }
}
