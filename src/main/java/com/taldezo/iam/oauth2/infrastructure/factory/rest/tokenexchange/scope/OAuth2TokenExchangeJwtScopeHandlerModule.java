/*
 * Supplies the scope handling for JWT token exchange from its config, which Guice injects because
 * the module is tied to that config class. It yields a named scope policy built by the policy
 * factory and a settings object that carries only the empty-scope flag, and both are exposed
 * outside this private module.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange.scope;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtScopeHandlingConfig;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.scope.OAuth2TokenExchangeScopeHandlerSettings;
import com.taldezo.iam.oauth2.infrastructure.service.ScopePolicyFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Named;

@ModuleForConfig(OAuth2TokenExchangeJwtScopeHandlingConfig.class)
public final class OAuth2TokenExchangeJwtScopeHandlerModule extends PrivateModule {

    @Provides
    @Exposed
    @Named("TOKEN_EXCHANGE_SCOPE_POLICY")
    ScopePolicy provideScopePolicy(OAuth2TokenExchangeJwtScopeHandlingConfig config) {
        return ScopePolicyFactory.getScopePolicy(config.getScopePolicy());
    }

    @Provides
    @Exposed
    OAuth2TokenExchangeScopeHandlerSettings provideOAuth2TokenExchangeScopeHandlerSettings(OAuth2TokenExchangeJwtScopeHandlingConfig config) {
        // The built settings carry just the empty-scope flag copied from the config.
        return OAuth2TokenExchangeScopeHandlerSettings.builder()
            .emptyScopeAllowed(config.isEmptyScopeAllowed())
            .build();
    }

    @Override
    protected void configure() { }
}
