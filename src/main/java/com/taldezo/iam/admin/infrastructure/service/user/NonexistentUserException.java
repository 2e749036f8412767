/*
 * Violation raised when a provided username cannot be resolved to an existing user. The message
 * quotes the username, and optionally the resolved user ID, through LogUtil.logSafeQuote.
 */
package com.taldezo.iam.admin.infrastructure.service.user;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;

public class NonexistentUserException extends ViolationException {
    /**
     * Used when the username is invalid or cannot be transformed, so no user ID is available to
     * report.
     */
    public NonexistentUserException(String providedUsername) {
        super("User with provided username %s does not exist".formatted(LogUtil.logSafeQuote(providedUsername)));
    }

    public NonexistentUserException(String providedUsername, UserId userId) {
        super(
                "User with provided username %s (user ID %s) does not exist"
                        .formatted(LogUtil.logSafeQuote(providedUsername), LogUtil.logSafeQuote(userId)));
    }
}
