/*
 * Combines a list of claim conditions so that the result holds when at least one nested condition
 * is satisfied by the issued token's scopes.
 */
package com.taldezo.iam.oauth2.domain.model.claims.conditions;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OrClaimCondition implements ClaimCondition {

    @NonNull
    private final List<ClaimCondition> conditions;

    @Override
    public boolean isSatisfied(final Set<OAuth2Scope> issuedTokenScope) {
        // anyMatch stops at the first satisfied condition, and it returns false for an empty list,
        // so an empty list is never satisfied.
        return conditions.stream()
                .anyMatch(condition -> condition.isSatisfied(issuedTokenScope));
    }
}
