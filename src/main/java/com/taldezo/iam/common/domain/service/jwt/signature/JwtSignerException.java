/*
 * Checked exception that carries a message and cause for a failed JWT signing.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

public class JwtSignerException extends Exception {

    public JwtSignerException(String message, Throwable cause) {
        super(message, cause);
    }
}
