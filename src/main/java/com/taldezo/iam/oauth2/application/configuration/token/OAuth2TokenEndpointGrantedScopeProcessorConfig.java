package com.taldezo.iam.oauth2.application.configuration.token;

import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeProcessor;

/**
 * Scope-handling configuration when responding to token requests at the token endpoint.
 */
public interface OAuth2TokenEndpointGrantedScopeProcessorConfig {
    /**
     * Gives the processor applied to granted scopes in token endpoint responses.
     */
    OAuth2GrantedScopeProcessor processor();
}
