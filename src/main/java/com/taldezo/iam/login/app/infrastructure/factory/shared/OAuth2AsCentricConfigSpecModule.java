/*
 * Exposes, per request, the Loginapp's optional OAuth2 authorization server settings as
 * OAuth2AsConfigsSpec. The map casts a present value to that type and leaves an empty Optional
 * empty.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class OAuth2AsCentricConfigSpecModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    Optional<OAuth2AsConfigsSpec> provideOAuth2AsCentricConfigSpec(Loginapp loginapp) {
        return loginapp.getOAuth2ASSettings().map(OAuth2AsConfigsSpec.class::cast);
    }

    @Override
    protected void configure() {
        // nothing to bind
    }
}
