/*
 * Signals a failed OCSP request as an OcspException subtype, passing a message, a cause, or both
 * straight to the superclass constructors.
 */
package com.taldezo.iam.core.misc.impl.cert.ocsp;

public class OcspRequestFailedException extends OcspException {

    public OcspRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public OcspRequestFailedException(String message) {
        super(message);
    }


    public OcspRequestFailedException(Throwable cause) {
        super(cause);
    }
}
