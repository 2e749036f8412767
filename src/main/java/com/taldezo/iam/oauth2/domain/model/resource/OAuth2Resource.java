package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * This class represents a resource for a scope.
 *
 */
@RequiredArgsConstructor
@Getter
public final class OAuth2Resource {

    /** The resource providers. */
    private final List<OAuth2ResourceProvider> resourceProviders;

    /** The required scopes. */
    private final Set<OAuth2Scope> requiredScopes;

    /**
     * Checks if the access token contains the required scopes.
     *
     * @param givenScopes The given scopes
     * @return {@code true} if matches, otherwise {@code false}
     */
    public boolean hasMatchingScopes(Set<OAuth2Scope> givenScopes) {
        // An empty requiredScopes set matches any given set, even an empty one. Extra given scopes
        // never prevent a match.
        return givenScopes.containsAll(requiredScopes);
    }
}
