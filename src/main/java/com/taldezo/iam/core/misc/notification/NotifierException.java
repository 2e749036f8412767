/*
 * Checked exception for user notification handling errors, built from a message with an optional
 * wrapped cause.
 */
package com.taldezo.iam.core.misc.notification;

public class NotifierException extends Exception {

    public NotifierException(String msg) {
        super(msg);
    }

    public NotifierException(String msg, Throwable t) {
        super(msg, t);
    }
}
