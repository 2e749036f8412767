/*
 * Signals an unreachable email server; each constructor hands the message, the non-null server URI
 * and, optionally, the cause to the shared base.
 */
package com.taldezo.iam.common.api.domain.model.exception;

import java.net.URI;

public class EmailServerUnavailableException extends ExternalServiceUnavailableException {

    public EmailServerUnavailableException(final String message, final URI serviceUri) {
        super(message, serviceUri);
    }

    public EmailServerUnavailableException(final String message, final URI serviceUri, final Throwable cause) {
        super(message, serviceUri, cause);
    }

}
