/*
 * Signals an unreachable RADIUS server; each constructor passes the message, the non-null server
 * URI and, optionally, the cause to the shared base.
 */
package com.taldezo.iam.common.api.domain.model.exception;

import java.net.URI;

public class RadiusServerUnavailableException extends ExternalServiceUnavailableException {

    public RadiusServerUnavailableException(final String message, final URI serviceUri) {
        super(message, serviceUri);
    }

    public RadiusServerUnavailableException(final String message, final URI serviceUri, final Throwable cause) {
        super(message, serviceUri, cause);
    }

}
