/*
 * Checked exception a CertificateStatusChecker throws when it cannot decide revocation; the second
 * constructor keeps the underlying failure as its cause.
 */
package com.taldezo.iam.security.certificate;

/**
 * Thrown when the status of a certificate cannot be determined.
 */
public class CertificateStatusCheckerException extends Exception {

    public CertificateStatusCheckerException(String message) {
        super(message);
    }

    public CertificateStatusCheckerException(String message, Throwable cause) {
        super(message, cause);
    }
}
