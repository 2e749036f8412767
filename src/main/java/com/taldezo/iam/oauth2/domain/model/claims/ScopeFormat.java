package com.taldezo.iam.oauth2.domain.model.claims;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Set;
import java.util.function.Function;

import lombok.AllArgsConstructor;

/**
 * The possible formats for the scope claim, see {@link #getScopeClaimValue}.
 */
@AllArgsConstructor
public enum ScopeFormat {
    // space-delimited
    SPACE_SEPARATED_STRING(scopes -> String.join(" ", OAuth2Scope.convertToScopeNames(scopes))),
    // string array
    STRING_ARRAY(OAuth2Scope::convertToScopeNames);

    /**
     * SPACE_SEPARATED_STRING yields a single String, for example "openid email". STRING_ARRAY
     * yields the result of convertToScopeNames as is. Callers therefore receive different value
     * types.
     */
    private final Function<Set<OAuth2Scope>, Object> scopeClaimTransformation;

    /**
     * Returns the JWT value for the scope claim according to this format.
     *
     * @param scopes the scopes to be returned in the JWT as scope claim
     */
    public Object getScopeClaimValue(Set<OAuth2Scope> scopes) {
        return scopeClaimTransformation.apply(scopes);
    }

}
