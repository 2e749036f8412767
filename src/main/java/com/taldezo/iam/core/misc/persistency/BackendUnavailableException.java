package com.taldezo.iam.core.misc.persistency;

/**
 * This exception is thrown, when it is not possible to access the backend, for example the database is offline.
 *
 *
 */
public class BackendUnavailableException extends RuntimeException {

    /**
     * Unchecked, so it passes through methods that only declare PersisterException.
     */
    public BackendUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
