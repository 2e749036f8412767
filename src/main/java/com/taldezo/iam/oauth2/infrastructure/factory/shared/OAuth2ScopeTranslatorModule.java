/*
 * Prepares scope translation inputs for the scope translation service, which is the only binding
 * exposed. Inside the private module, the impl can see two inputs: the optional translator spec of
 * the current request's server, and a map holding one ScopeTranslator for each configured server.
 * A server without a translator spec gets a pass-through translator.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.shared;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopeTranslatorSpec;
import com.taldezo.iam.oauth2.domain.service.OAuth2ScopeTranslationService;
import com.taldezo.iam.oauth2.domain.service.ScopeTranslator;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2ScopeTranslationServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class OAuth2ScopeTranslatorModule extends PrivateModule  {

    /**
     * Unscoped and not exposed, so it is resolved again each time the impl is built, from
     * whichever server config the request resolved to.
     */
    @Provides
    Optional<OAuth2ScopeTranslatorSpec> provideOAuth2ScopeTranslator(OAuth2AuthorizationServerConfigSpec config) {
        return config.getScopeTranslator();
    }

    /**
     * Yields an empty map when the configs are absent; if two specs share an identifier,
     * HashMap.put keeps the later one.
     */
    @Provides
    Map<AuthorizationServerId, ScopeTranslator> provideScopeTranslators(Optional<OAuth2AsConfigsSpec> config) {
        Map<AuthorizationServerId, ScopeTranslator> scopeTranslators = new HashMap<>();
        config.map(OAuth2AsConfigsSpec::getOAuth2AuthorizationServerConfigSpecs).orElse(List.of()).forEach(asSpec ->
                scopeTranslators.put(asSpec.getOAuth2ASIdentifier(), buildScopeTranslator(asSpec)));
        return scopeTranslators;
    }

    /**
     * With a spec, the translator delegates to getPropertyKey. Without one, it falls back to
     * Optional::ofNullable, so a scope "openid" maps to Optional of "openid" and a null maps to
     * empty.
     */
    @Nonnull
    private static ScopeTranslator buildScopeTranslator(OAuth2AuthorizationServerConfigSpec authorizationServerConfigSpec) {
        return authorizationServerConfigSpec.getScopeTranslator()
                .map(scopeTranslatorSpec -> (ScopeTranslator) scopeTranslatorSpec::getPropertyKey)
                .orElse(Optional::ofNullable);
    }

    @Override
    protected void configure() {
        // Only the interface is exposed, so the spec and map providers above stay visible just to
        // this impl.
        bind(OAuth2ScopeTranslationService.class).to(OAuth2ScopeTranslationServiceImpl.class);
        expose(OAuth2ScopeTranslationService.class);
    }
}
