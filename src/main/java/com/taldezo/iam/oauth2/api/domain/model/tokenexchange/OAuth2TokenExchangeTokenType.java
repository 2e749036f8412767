/*
 * Value wrapper around a token type URI, with constants for the JWT and access token types.
 * Instances are built only through of(), and @Value gives equality by URI, so an instance made
 * from the same URI equals the constant.
 */
package com.taldezo.iam.oauth2.api.domain.model.tokenexchange;

import static lombok.AccessLevel.PRIVATE;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Token type identifier URI of a token in a token exchange.<br>
 * OAuth 2.0 Token Exchange - RFC8693, section 3
 */
@Value
@AllArgsConstructor(access = PRIVATE)
public class OAuth2TokenExchangeTokenType {

    public static final OAuth2TokenExchangeTokenType JWT = of(URI.create("urn:ietf:params:oauth:token-type:jwt"));
    public static final OAuth2TokenExchangeTokenType ACCESS_TOKEN = of(URI.create("urn:ietf:params:oauth:token-type:access_token"));

    @NonNull
    URI uri;

    public static OAuth2TokenExchangeTokenType of(URI uri) {
        return new OAuth2TokenExchangeTokenType(uri);
    }

    /**
     * Same value as the Lombok getter getUri, under a second name.
     */
    public URI toURI() {
        return uri;
    }
}
