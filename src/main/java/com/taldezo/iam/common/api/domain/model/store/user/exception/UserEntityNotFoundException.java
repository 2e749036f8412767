/*
 * Signals a missing user as an EntityNotFoundException that keeps the UserId it was raised for.
 * Both static factories end in the public constructor, which puts a sanitized form of the id into
 * the message.
 */
package com.taldezo.iam.common.api.domain.model.store.user.exception;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@code UserEntityNotFoundException} is thrown if no user exists for the given userId.
 */
public final class UserEntityNotFoundException extends EntityNotFoundException {

    @Getter
    private final UserId userId;

    /**
     * Static factory method for a raw identity string.
     */
    public static UserEntityNotFoundException userNotFound(String identity) {
        return new UserEntityNotFoundException(UserId.userId(identity));
    }

    public static UserEntityNotFoundException userNotFound(UserId userId) {
        return new UserEntityNotFoundException(userId);
    }

    public UserEntityNotFoundException(UserId userId) {
        super("User " + safeUsername(userId) + " not found.");
        this.userId = userId;
    }

    private static String safeUsername(UserId userId) {
        // The id is quoted only when it is ASCII printable and at most 200 characters long. For
        // example, a 201-character id or one containing a newline appears as [unprintable].
        if (StringUtils.isAsciiPrintable(userId.getValue()) && userId.getValue().length() <= 200) {
            return "\"" + userId.getValue() + "\"";
        }
        return "[unprintable]";
    }
}
