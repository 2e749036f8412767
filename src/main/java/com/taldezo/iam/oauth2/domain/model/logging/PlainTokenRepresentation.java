/*
 * Token representation that writes the token unchanged and turns null into an empty string.
 */
package com.taldezo.iam.oauth2.domain.model.logging;

import java.util.Objects;

public final class PlainTokenRepresentation implements OAuth2TokenRepresentation {
    @Override
    public String apply(String token) {
        return Objects.toString(token, "");
    }
}
