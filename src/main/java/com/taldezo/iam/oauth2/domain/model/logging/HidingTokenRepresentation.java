/*
 * Token representation that ignores the token and always returns the same fixed placeholder text.
 */
package com.taldezo.iam.oauth2.domain.model.logging;

public final class HidingTokenRepresentation implements OAuth2TokenRepresentation {

    @Override
    public String apply(String token) {
        return "[value not shown]";
    }
}
