package com.taldezo.iam.base.api.domain.model.store.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

/**
 * The exception is thrown for e.g. attempts to sort by a field that does not support sorting in this query
 */
public class UnsupportedQueryException extends ViolationException {

    /**
     * Constructs with default message. For custom messages use {@link #UnsupportedQueryException(String)}.
     */
    public UnsupportedQueryException() {
        // Goes through the message constructor so both constructors reach ViolationException the
        // same way.
        this("The desired operation is not supported by this store implementation");
    }

    /**
     * Constructs with custom message {@code message}.
     *
     * @param message any message or null.
     */
    public UnsupportedQueryException(String message) {
        // A null message is passed on unchanged.
        super(message);
    }
}
