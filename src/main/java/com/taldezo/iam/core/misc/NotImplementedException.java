/*
 * Checked exception, so callers of an optional operation must catch it or declare it.
 */
package com.taldezo.iam.core.misc;

/**
 * Thrown by an implementation that does not support an optional operation, such as a persister that
 * cannot rename users.
 */
public class NotImplementedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message);
    }
}
