package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Immutable context class containing both the explicitly allowed scopes as well as whether requested scopes should be filtered or not.
 *
 */
@RequiredArgsConstructor
public final class AllowedScopes {

    private final boolean filterRequestedScopes;

    private final List<OAuth2Scope> allowedScopes;

    public boolean isFilterRequestedScopes() {
        return filterRequestedScopes;
    }

    public List<OAuth2Scope> explicitlyAllowedScopes() {
        return allowedScopes;
    }

    /**
     * Filtering is on and the explicit list is empty, so no scope is allowed explicitly.
     */
    public static AllowedScopes noAllowedScopes() {
        return new AllowedScopes(true, Collections.emptyList());
    }

    /**
     * Filtering is off. Here the empty list does not mean that no scope is allowed, unlike in
     * noAllowedScopes.
     */
    public static AllowedScopes allScopesAllowed() {
        return new AllowedScopes(false, Collections.emptyList());
    }
}
