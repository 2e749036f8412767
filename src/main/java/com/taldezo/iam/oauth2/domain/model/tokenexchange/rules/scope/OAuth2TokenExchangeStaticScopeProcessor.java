/*
 * Adds a fixed, configured list of scope values to whatever scopes the token exchange has granted
 * so far, ignoring the request, the subject token and the client.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope.OAuth2TokenExchangeStaticScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Adds the configured static scopes.
 * Returns a clone of the input with added static scopes.
 */
@LogicForConfig(OAuth2TokenExchangeStaticScopeProcessorConfig.class)
public final class OAuth2TokenExchangeStaticScopeProcessor implements OAuth2TokenExchangeScopeProcessor {

    private final OAuth2TokenExchangeStaticScopeProcessorConfig config;

    @Inject
    public OAuth2TokenExchangeStaticScopeProcessor(OAuth2TokenExchangeStaticScopeProcessorConfig config) {
        this.config = config;
    }

    @Override
    public Set<OAuth2Scope> process(Set<OAuth2Scope> grantedScopes, OAuth2TokenExchangeGrantRequest grantRequest,
                                    OAuth2TokenExchangeValidatedTokenData subjectTokenData, OAuth2Client client) {
        // Any rules on which configured values are acceptable live in OAuth2Scope.convertToScopes,
        // not here.
        Set<OAuth2Scope> addedScopes = OAuth2Scope.convertToScopes(config.getValues());
        // The union is collected into a new set, so the input set is not modified and an already
        // granted static scope appears only once. For example, granted {openid} with values
        // [openid, audit] gives {openid, audit}.
        return Stream.concat(grantedScopes.stream(), addedScopes.stream())
                .collect(Collectors.toSet());
    }
}
