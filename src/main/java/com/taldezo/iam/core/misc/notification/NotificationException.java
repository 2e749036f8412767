/*
 * Checked exception for event notification failures, built with a message, a message plus cause,
 * or neither.
 */
package com.taldezo.iam.core.misc.notification;

public class NotificationException extends Exception {

    private static final long serialVersionUID = 774651049427117315L;

    public NotificationException(String msg, Throwable t) {
        super(msg, t);
    }

    public NotificationException(String msg) {
        super(msg);
    }

    public NotificationException() {
        super();
    }
}
