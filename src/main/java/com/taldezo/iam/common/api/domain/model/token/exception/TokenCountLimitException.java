/*
 * A ViolationException with a fixed message stating that a token cannot be added because the
 * maximum token count is reached.
 */
package com.taldezo.iam.common.api.domain.model.token.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

public final class TokenCountLimitException extends ViolationException {

    public TokenCountLimitException() {
        super("Cannot add token due to max token count limit reached");
    }

}
