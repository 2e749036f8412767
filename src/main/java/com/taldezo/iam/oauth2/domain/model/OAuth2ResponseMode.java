/*
 * Enumerates the response modes the server can produce. fromString matches the wire value exactly
 * and case-sensitively, so query gives QUERY_STRING, while Query or an unknown mode throws
 * IllegalArgumentException naming the rejected value.
 */
package com.taldezo.iam.oauth2.domain.model;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An enumeration of supported OAuth2 response modes.
 *
 */
@RequiredArgsConstructor
@Getter
public enum OAuth2ResponseMode {

    QUERY_STRING("query"),
    FRAGMENT("fragment"),
    FORM_POST("form_post");

    public static OAuth2ResponseMode fromString(String value) {
        return Arrays.stream(OAuth2ResponseMode.values())
                .filter(e -> e.getValue().equals(value))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Unsupported response mode: '%s'", value)));
    }

    private final String value;
}
