package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

/**
 * Exception which will get converted to an OpenAPI error object with a 400 Bad Request status.
 */
public class RequestParseException extends ViolationException {
    public RequestParseException(String message, Throwable cause) {
        super(message, cause);
    };
}
