/*
 * Turns a raw token string into the text that is written to logs.
 */
package com.taldezo.iam.oauth2.domain.model.logging;

public interface OAuth2TokenRepresentation {
    String apply(String token);
}
