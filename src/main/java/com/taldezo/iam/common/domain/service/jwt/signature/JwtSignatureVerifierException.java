/*
 * Checked exception for signature verification failures, with a message and an optional cause.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

public class JwtSignatureVerifierException extends Exception {
    public JwtSignatureVerifierException(String message) {
        super(message);
    }

    public JwtSignatureVerifierException(String message, Throwable cause) {
        super(message, cause);
    }
}
