/*
 * Checked exception carrying a message, a cause, or both, for failures to fetch a certificate
 * revocation list.
 */
package com.taldezo.iam.security.certificate.crl;

/**
 * An exception for CRL fetching failures.
 */
public class CrlFetcherException extends Exception {

    private static final long serialVersionUID = 6389002289108020516L;

    public CrlFetcherException(String message) {
        super(message);
    }

    public CrlFetcherException(String message, Throwable cause) {
        super(message, cause);
    }

    public CrlFetcherException(Throwable cause) {
        super(cause);
    }

}
