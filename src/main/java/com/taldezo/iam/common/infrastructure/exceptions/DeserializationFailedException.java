/*
 * Unchecked FailureException that also carries a DeserializationFailedType, which callers read
 * through getType() to choose their answer.
 */
package com.taldezo.iam.common.infrastructure.exceptions;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

/**
 * A stored session could not be read back. The type tells why, so that the answer to the request
 * can differ.
 */
public class DeserializationFailedException extends FailureException {

    /**
     * Set once in the constructor and never changed. It is not checked for null.
     */
    private final DeserializationFailedType type;

    public DeserializationFailedException(DeserializationFailedType type, String message) {
        super(message);
        this.type = type;
    }

    public DeserializationFailedType getType() {
        return type;
    }
}
