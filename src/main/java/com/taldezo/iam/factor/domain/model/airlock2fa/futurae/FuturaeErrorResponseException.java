/*
 * Defines a FailureException that carries a category for a Futurae error response alongside its
 * message.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.futurae;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

public final class FuturaeErrorResponseException extends FailureException {
    /**
     * Category supplied by the thrower and exposed through type().
     */
    private final FuturaeErrorResponseType type;

    public FuturaeErrorResponseException(final FuturaeErrorResponseType type, String message) {
        super(message);
        this.type = type;
    }

    public FuturaeErrorResponseType type() {
        return type;
    }

    /**
     * Categories for error responses: bad request, client error and server error.
     */
    public enum FuturaeErrorResponseType {
        BAD_REQUEST,
        CLIENT_ERROR,
        SERVER_ERROR,
    }

}
