/*
 * Widens the token exchange grant by adding scopes the client asked for in the request, after
 * filtering them through the configured regular expressions. process takes the scopes granted so
 * far and keeps each requested scope that isAllowed accepts. It returns the union of the two as a
 * new set. An empty pattern list lets every requested scope through.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope.OAuth2TokenExchangeRequestParameterScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Adds scopes from the request's {@code scope} parameter.
 * <p>
 * Returns a clone of the granted scopes with added request scopes matching the configured patterns.
 * If no patterns are configured, all requested scopes are added.
 */
@LogicForConfig(OAuth2TokenExchangeRequestParameterScopeProcessorConfig.class)
public final class OAuth2TokenExchangeRequestParameterScopeProcessor implements OAuth2TokenExchangeScopeProcessor {

    private final OAuth2TokenExchangeRequestParameterScopeProcessorConfig config;

    @Inject
    public OAuth2TokenExchangeRequestParameterScopeProcessor(
            OAuth2TokenExchangeRequestParameterScopeProcessorConfig config) {
        this.config = config;
    }

    @Override
    public Set<OAuth2Scope> process(
            Set<OAuth2Scope> grantedScopes,
            OAuth2TokenExchangeGrantRequest grantRequest,
            OAuth2TokenExchangeValidatedTokenData subjectTokenData,
            OAuth2Client client) {

        // Each requested scope must match at least one pattern over its whole name, because
        // matches() is used rather than find(). With pattern api:.* the request scopes api:read
        // and profile yield only api:read.
        Set<OAuth2Scope> addedScopes = grantRequest.getScope().stream()
                .filter(this::isAllowed)
                .collect(Collectors.toSet());

        // Collecting into a new set leaves the caller's input set unmodified. A requested scope
        // that was already granted appears only once.
        return Stream.concat(grantedScopes.stream(), addedScopes.stream())
                .collect(Collectors.toSet());
    }

    private boolean isAllowed(OAuth2Scope scope) {
        return config.getPatterns().isEmpty() || matchesAnyPattern(scope);
    }

    private boolean matchesAnyPattern(OAuth2Scope scope) {
        return config.getPatterns().stream()
                .anyMatch(pattern -> pattern.matcher(scope.name()).matches());
    }
}
