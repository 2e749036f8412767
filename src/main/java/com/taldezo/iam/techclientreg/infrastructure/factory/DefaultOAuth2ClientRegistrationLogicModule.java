/*
 * Supplies the default dynamic client registration logic with an optional client secret generator
 * and the list of grant processors it should apply. Both values are read from
 * DefaultOAuth2ClientRegistrationConfig, and both are exposed from this private module.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.techclientreg.application.configuration.oauth2dcr.DefaultOAuth2ClientRegistrationConfig;
import com.taldezo.iam.techclientreg.domain.model.registration.AuthorizationCodeGrantProcessor;
import com.taldezo.iam.techclientreg.domain.model.registration.ClientCredentialsGrantProcessor;
import com.taldezo.iam.techclientreg.domain.model.registration.GrantProcessor;
import com.taldezo.iam.techclientreg.domain.model.registration.ImplicitGrantProcessor;
import com.taldezo.iam.techclientreg.domain.model.registration.RefreshTokenGrantProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@ModuleForConfig(DefaultOAuth2ClientRegistrationConfig.class)
public class DefaultOAuth2ClientRegistrationLogicModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<SecretStringGenerator> provideSecretStringGenerator(DefaultOAuth2ClientRegistrationConfig config) {
        // Guice does not accept null from a @Provides method unless the method is marked
        // @Nullable. A missing generator is therefore wrapped as Optional.empty instead of being
        // bound as null.
        return Optional.ofNullable(config.getClientSecretGenerator());
    }

    /**
     * Processors are injected as Providers, so only the processors for enabled grants are ever
     * created. Each enabled flag adds one processor, always in the order authorization code,
     * implicit, client credentials, refresh token. Example: a config that enables only client
     * credentials and token refresh yields [ClientCredentialsGrantProcessor,
     * RefreshTokenGrantProcessor]. A config with no grant enabled yields an empty list.
     */
    @Provides
    @Exposed
    List<GrantProcessor> provideGrantProcessors(
            DefaultOAuth2ClientRegistrationConfig config,
            Provider<AuthorizationCodeGrantProcessor> authCodeGrantProcessor,
            Provider<ImplicitGrantProcessor> implicitGrantProcessor,
            Provider<ClientCredentialsGrantProcessor> clientCredGrantProcessor,
            Provider<RefreshTokenGrantProcessor> refreshTokenGrantProcessor) {
        List<GrantProcessor> processors = new ArrayList<>();
        if (config.isAuthorizationCodeGrant()) {
            processors.add(authCodeGrantProcessor.get());
        }
        if (config.isImplicitGrant()) {
            processors.add(implicitGrantProcessor.get());
        }
        if (config.isClientCredentialsGrant()) {
            processors.add(clientCredGrantProcessor.get());
        }
        if (config.isAccessTokenRefresh()) {
            processors.add(refreshTokenGrantProcessor.get());
        }
        return processors;
    }


    @Override
    protected void configure() {
        // No additional configuration
    }
}
