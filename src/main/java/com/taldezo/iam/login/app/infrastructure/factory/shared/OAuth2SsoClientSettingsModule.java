/*
 * Exposes, per request, the Loginapp's optional OAuth2 SSO client settings as
 * Optional<OAuth2ClientSettingsConfigSpec>.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientSettingsConfigSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;
import java.util.function.Function;

public final class OAuth2SsoClientSettingsModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    Optional<OAuth2ClientSettingsConfigSpec> provideOAuth2AsCentricConfigSpec(Loginapp config) {
        // Mapping through Function.identity lets the Optional take the declared element type,
        // which Java generics would not infer from a plain return; an empty Optional stays empty.
        return config.getOAuth2SSOSettings().map(Function.identity());
    }

    @Override
    protected void configure() {
        // nothing to bind
    }

}
