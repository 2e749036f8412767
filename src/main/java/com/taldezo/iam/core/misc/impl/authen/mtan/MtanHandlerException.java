/*
 * Checked exception signalling a failure in mTAN handling; it can carry a message, an underlying
 * cause, or both.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

/**
 * MTAN handler exception.
 */
public class MtanHandlerException extends Exception {

    public MtanHandlerException(String message) {
        super(message);
    }

    public MtanHandlerException(Throwable cause) {
        super(cause);
    }

    public MtanHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

}
