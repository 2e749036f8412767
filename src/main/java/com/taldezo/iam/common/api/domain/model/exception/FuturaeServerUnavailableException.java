/*
 * Signals that this external server cannot be reached; each constructor passes the message, the
 * non-null URI and an optional cause to the base.
 */
package com.taldezo.iam.common.api.domain.model.exception;

import java.net.URI;

public class FuturaeServerUnavailableException extends ExternalServiceUnavailableException {

    public FuturaeServerUnavailableException(final String message, final URI serviceUri) {
        super(message, serviceUri);
    }

    public FuturaeServerUnavailableException(final String message, final URI serviceUri, final Throwable cause) {
        super(message, serviceUri, cause);
    }

}
