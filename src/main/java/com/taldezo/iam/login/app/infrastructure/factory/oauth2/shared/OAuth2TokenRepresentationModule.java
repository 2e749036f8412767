/*
 * Supplies the token representation for injection by reading it from the authorization server
 * config spec, cached once per HTTP request.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class OAuth2TokenRepresentationModule extends PrivateModule {

    /**
     * Exposed so injectors outside this private module can use this binding, since private module
     * bindings are otherwise hidden.
     */
    @Exposed
    @Provides
    @RequestScoped
    OAuth2TokenRepresentation providetokenRepresentation(OAuth2AuthorizationServerConfigSpec configSpec) {
        return configSpec.tokenRepresentation();
    }

    /**
     * Empty because the provider method above is this module's only binding.
     */
    @Override
    protected void configure() {

    }
}
