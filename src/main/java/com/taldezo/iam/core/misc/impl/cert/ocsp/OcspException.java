package com.taldezo.iam.core.misc.impl.cert.ocsp;

/**
 * Exception thrown by the OCSP-Certificate-Check (for example in case performing the OCSP-Request or parsing the OCSP-Response failed).
 */
public class OcspException extends Exception {

    /**
     * A checked exception. OcspCertificateStatusChecker catches it and treats the certificate as
     * revoked.
     */
    public OcspException(String message, Throwable cause) {
        super(message, cause);
    }

    public OcspException(String message) {
        super(message);
    }

    public OcspException(Throwable cause) {
        super(cause);
    }
}
