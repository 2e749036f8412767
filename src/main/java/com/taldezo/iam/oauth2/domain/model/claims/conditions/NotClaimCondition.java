/*
 * Inverts one wrapped claim condition, so it is satisfied exactly when the wrapped condition is
 * not satisfied by the issued scopes.
 */
package com.taldezo.iam.oauth2.domain.model.claims.conditions;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class NotClaimCondition implements ClaimCondition {

    /**
     * Lombok's NonNull makes the generated constructor reject a null condition with a
     * NullPointerException.
     */
    @NonNull
    private final ClaimCondition condition;

    @Override
    public boolean isSatisfied(final Set<OAuth2Scope> issuedTokenScope) {
        return !condition.isSatisfied(issuedTokenScope);
    }
}
