/*
 * Satisfied when the issued token's scopes include every scope in the configured set.
 */
package com.taldezo.iam.oauth2.domain.model.claims.conditions;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RequiredScopesClaimCondition implements ClaimCondition {

    @NonNull
    private final Set<OAuth2Scope> requiredScopes;

    @Override
    public boolean isSatisfied(final Set<OAuth2Scope> issuedTokenScope) {
        // Extra issued scopes are ignored. For example, required {a, b} with issued {a, b, c}
        // gives true, and issued {a} gives false. An empty required set gives true.
        return issuedTokenScope.containsAll(requiredScopes);
    }
}
