package com.taldezo.iam.oauth2.api.domain.model;

import java.util.Collection;
import java.util.Set;

import lombok.NonNull;

/**
 * Represents an immutable set of scopes.
 *
 * @param scopesAsSet The scopes as an immutable copy of the input set.
 */
public record OAuth2Scopes(@NonNull Set<OAuth2Scope> scopesAsSet) {
    public OAuth2Scopes {
        // Fails early with a clear message before Set.copyOf would throw a bare
        // NullPointerException.
        if (scopesAsSet == null) {
            throw new NullPointerException("scopesAsSet is marked non-null but is null");
        }

        // The copy is unmodifiable, so later changes to the caller's set don't leak in. A null
        // element throws.
        scopesAsSet = Set.copyOf(scopesAsSet);
    }

    public static OAuth2Scopes emptyScopes() {
        return new OAuth2Scopes(Set.of());
    }

    /**
     * An invalid string throws IllegalArgumentException, and duplicate strings become one scope.
     */
    public static OAuth2Scopes scopesFromStrings(Collection<String> scopeStrings) {
        return new OAuth2Scopes(OAuth2Scope.convertToScopes(scopeStrings));
    }
}
