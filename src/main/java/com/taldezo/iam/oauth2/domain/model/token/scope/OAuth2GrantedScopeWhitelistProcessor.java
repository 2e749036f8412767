/*
 * Keeps only the scopes that are in the configured allowed set and ignores the client and
 * authentication. It returns an unmodifiable set, which is empty when nothing matches.
 */
package com.taldezo.iam.oauth2.domain.model.token.scope;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

import java.util.Set;

import lombok.AllArgsConstructor;

import static java.util.stream.Collectors.toUnmodifiableSet;

/**
 * Scope filter for whitelisting
 */
@AllArgsConstructor
public final class OAuth2GrantedScopeWhitelistProcessor implements OAuth2GrantedScopeProcessor {

    /**
     * Membership relies on OAuth2Scope equality through contains.
     */
    private final Set<OAuth2Scope> allowedScopes;

    @Override
    public Set<OAuth2Scope> process(Set<OAuth2Scope> requestedAndOrGrantedScopes, OAuth2Client client, OAuth2ClientAuthentication clientAuthentication) {
        return requestedAndOrGrantedScopes
                .stream()
                .filter(allowedScopes::contains)
                .collect(toUnmodifiableSet());
    }
}
