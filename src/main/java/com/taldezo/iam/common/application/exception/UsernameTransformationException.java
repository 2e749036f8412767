/*
 * Defines a ViolationException that wraps the underlying failure of a username transformation as
 * its cause.
 */
package com.taldezo.iam.common.application.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

public class UsernameTransformationException extends ViolationException {

    public UsernameTransformationException(Throwable cause) {
        super("Error while username transformation", cause);
    }
}
