/*
 * Signals an unreachable SMS gateway; each constructor passes the message, the non-null gateway
 * URI and, optionally, the cause to the shared base.
 */
package com.taldezo.iam.common.api.domain.model.exception;

import java.net.URI;

public class SmsGatewayUnavailableException extends ExternalServiceUnavailableException {

    public SmsGatewayUnavailableException(final String message, final URI serviceUri) {
        super(message, serviceUri);
    }

    public SmsGatewayUnavailableException(final String message, final URI serviceUri, final Throwable cause) {
        super(message, serviceUri, cause);
    }

}
