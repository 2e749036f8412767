package com.taldezo.iam.oauth2.api.domain.model.tokenexchange;

import static lombok.AccessLevel.PRIVATE;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Represents a target resource requested within a token request.<br>
 * OAuth 2.0 Token Exchange - RFC8693
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = PRIVATE)
public class OAuth2TokenExchangeTargetResource {

    @NonNull URI resource;

    /**
     * Creates a target resource.
     *
     * @param resource requested resource
     * @return the resource
     */
    public static OAuth2TokenExchangeTargetResource resource(URI resource) {
        // A null URI throws NullPointerException through the Lombok null check on the private
        // constructor.
        return new OAuth2TokenExchangeTargetResource(resource);
    }

    /**
     * Converts a collection of URIs to a list of {@link OAuth2TokenExchangeTargetResource}s requested within a token request.
     *
     * @param scopes a collection of resources provided as URIs
     * @return a list of target resources
     */
    public static List<OAuth2TokenExchangeTargetResource> convertToResources(Collection<URI> scopes) {
        // Unlike audiences, nothing is filtered: one resource per URI, order kept, and the
        // returned list is unmodifiable.
        return scopes.stream().map(OAuth2TokenExchangeTargetResource::resource).toList();
    }
}
