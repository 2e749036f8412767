/*
 * Record wrapping a PKCE code verifier; the factory draws a 60-character random alphanumeric
 * value, within the 43-to-128 length a valid challenge allows.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

/**
 * PKCE code verifier.
 */
public record PkceCodeVerifier (String verifier) {

    /**
     * Generates a random code verifier.
     */
    public static PkceCodeVerifier generateRandomCodeVerifier() {
        return new PkceCodeVerifier(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(60));
    }
}
