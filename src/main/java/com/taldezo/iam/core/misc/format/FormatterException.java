/*
 * Checked exception whose four constructors only pass the message and cause on to Exception, so
 * every caller where formatting can fail must catch or declare it.
 */
package com.taldezo.iam.core.misc.format;

/**
 * Signals that a message template could not be formatted, for example a malformed pattern or a missing value.
 */
public class FormatterException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatterException() {
        super();
    }

    public FormatterException(String message) {
        super(message);
    }

    public FormatterException(String message, Throwable cause) {
        super(message, cause);
    }

    public FormatterException(Throwable cause) {
        super(cause);
    }
}
