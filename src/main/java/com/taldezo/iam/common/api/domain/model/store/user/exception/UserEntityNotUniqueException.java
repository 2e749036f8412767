/*
 * Signals that a user with a given identity already exists, as a ViolationException. The optional
 * userId is present for every constructor that receives an id, and empty only for the message-only
 * path.
 */
package com.taldezo.iam.common.api.domain.model.store.user.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

import lombok.Getter;

/**
 * A {@code UserEntityNotUniqueException} is thrown if a user already exists for the given userId.
 */
public final class UserEntityNotUniqueException extends ViolationException {

    @Getter
    private final Optional<UserId> userId;

    private static String format(Object store, UserId userId) {
        // The positional indexes swap the argument order in the text. For example, store S and
        // user u give "A user with identity 'u' already exists in store S".
        return String.format("A user with identity '%2$s' already exists in store %1$s", store, userId);
    }

    public UserEntityNotUniqueException(UserId userId) {
        super(String.format("A user with identity '%1$s' already exists", userId));
        this.userId = Optional.of(userId);
    }

    public UserEntityNotUniqueException(Object store, UserId userId) {
        super(format(store, userId));
        this.userId = Optional.of(userId);
    }

    public UserEntityNotUniqueException(Object store, UserId userId, Throwable cause) {
        super(format(store, userId), cause);
        this.userId = Optional.of(userId);
    }

    public UserEntityNotUniqueException(String message, Throwable cause) {
        super(message, cause);
        // Only a caller-supplied message comes here, so no id is known and getUserId returns
        // empty.
        this.userId = Optional.empty();
    }

    public static UserEntityNotUniqueException userEntityNotUniqueExceptionWithMessage(String message) {
        // The cast selects the (String, Throwable) constructor. A bare null would also match
        // (Object, UserId), so the call would be ambiguous.
        return new UserEntityNotUniqueException(message, (Throwable) null);
    }

}
