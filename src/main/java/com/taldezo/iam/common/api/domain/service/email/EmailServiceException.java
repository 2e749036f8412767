/*
 * Checked exception, so every caller of the e-mail service must catch or declare it. It carries a
 * message and optionally the underlying cause.
 */
package com.taldezo.iam.common.api.domain.service.email;

/**
 * Thrown when an e-mail cannot be built or sent.
 */
public class EmailServiceException extends Exception {

    public EmailServiceException(final String message) {
        super(message);
    }

    public EmailServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
