/*
 * Combines a list of claim conditions so that the result holds only when every nested condition is
 * satisfied by the issued token's scopes.
 */
package com.taldezo.iam.oauth2.domain.model.claims.conditions;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AndClaimCondition implements ClaimCondition {

    @NonNull
    private final List<ClaimCondition> conditions;

    @Override
    public boolean isSatisfied(final Set<OAuth2Scope> issuedTokenScope) {
        // allMatch stops at the first failing condition, and it returns true for an empty list.
        return conditions.stream()
                .allMatch(condition -> condition.isSatisfied(issuedTokenScope));
    }
}
