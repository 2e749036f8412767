/*
 * Wraps an error raised by the storage layer as a failure, copying the cause's message into its
 * own and keeping the cause for the stack trace.
 */
package com.taldezo.iam.base.api.domain.model.store.exception;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

/**
 * An exception indicating a failure in the storage.
 */
public final class StoreFailureException extends FailureException {

    /**
     * The message names the store's class, not the store instance itself.
     */
    public StoreFailureException(Object store, Throwable cause) {
        super("The store " + store.getClass().getName() + " encountered an exception: " + cause.getMessage(), cause);
    }

    public StoreFailureException(Exception cause) {
        super("There was an error in the persistency: " + cause.getMessage(), cause);
    }
}
