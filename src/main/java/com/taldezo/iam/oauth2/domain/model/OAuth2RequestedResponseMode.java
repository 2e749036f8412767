package com.taldezo.iam.oauth2.domain.model;

import java.util.Optional;

/**
 * Wrapper for a requested OAuth2 response_mode param parameter.
 *
 */
public record OAuth2RequestedResponseMode(String value) {

    /**
     * These mirror the values of OAuth2ResponseMode, but the record can also hold any other
     * requested string.
     */
    public static final OAuth2RequestedResponseMode QUERY_STRING = new OAuth2RequestedResponseMode("query");
    public static final OAuth2RequestedResponseMode FRAGMENT = new OAuth2RequestedResponseMode("fragment");
    public static final OAuth2RequestedResponseMode FORM_POST = new OAuth2RequestedResponseMode("form_post");

    /**
     * Converts the requested response mode to an instance of the {@link OAuth2ResponseMode} enum, if it matches the value of one of the values’ response
     * modes.
     *
     * @return the {@link OAuth2ResponseMode}, if the wrapped requested response mode is a {@link OAuth2ResponseMode}, {@link Optional#empty()} otherwise
     */
    public Optional<OAuth2ResponseMode> toSupportedResponseMode() {
        // Matching is exact and case-sensitive, so "Query" or a null value yields empty instead of
        // an exception.
        try {
            return Optional.of(OAuth2ResponseMode.fromString(value));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }

    }

}
