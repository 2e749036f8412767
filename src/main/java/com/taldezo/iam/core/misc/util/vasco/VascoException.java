/*
 * Checked exception for Vasco operations; the four constructors match Exception's, so a library
 * error can be wrapped as the cause with or without a message.
 */
package com.taldezo.iam.core.misc.util.vasco;

/**
 * Signals a failure of the Vasco token library or of the handling around it.
 */
public class VascoException extends Exception {

    private static final long serialVersionUID = 1L;

    public VascoException() {
        super();
    }

    public VascoException(String message) {
        super(message);
    }

    public VascoException(String message, Throwable cause) {
        super(message, cause);
    }

    public VascoException(Throwable cause) {
        super(cause);
    }
}
