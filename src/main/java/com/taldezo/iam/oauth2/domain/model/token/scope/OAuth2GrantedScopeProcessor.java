package com.taldezo.iam.oauth2.domain.model.token.scope;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

import java.util.Set;

/**
 * Processes the requested and granted scopes in the context of a given client and its authentication.
 * Scopes can be filtered out or scopes can be added or changed.
 */
public interface OAuth2GrantedScopeProcessor {
    /**
     * Returns the scopes to keep. Implementations may drop, add or change entries, so the result
     * need not be a subset of the input.
     */
    Set<OAuth2Scope> process(Set<OAuth2Scope> requestedAndOrGrantedScopes, OAuth2Client client, OAuth2ClientAuthentication clientAuthentication);
}
