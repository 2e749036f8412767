/*
 * Checked exception for password service failures. It has the same four constructors as Exception,
 * for a message and a cause in any combination.
 */
package com.taldezo.iam.core.misc.authen;

/**
 * Signals that a password service could not check, change or set a password.
 */
public class PasswordServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordServiceException() {
        super();
    }

    public PasswordServiceException(String message) {
        super(message);
    }

    public PasswordServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PasswordServiceException(Throwable cause) {
        super(cause);
    }
}
