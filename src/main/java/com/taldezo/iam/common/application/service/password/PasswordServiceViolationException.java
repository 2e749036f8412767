/*
 * An exception for password service failures, built either from a message or by wrapping a cause
 * under a fixed message.
 */
package com.taldezo.iam.common.application.service.password;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

public class PasswordServiceViolationException extends ViolationException {

    public PasswordServiceViolationException(String message) {
        super(message);
    }

    public PasswordServiceViolationException(Throwable cause) {
        super("The password service encountered an exception", cause);
    }
}
