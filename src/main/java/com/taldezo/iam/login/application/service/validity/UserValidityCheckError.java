/*
 * Value type holding one of two error codes. It can be created only through userLocked and
 * userInvalid, because the constructor is private.
 */
package com.taldezo.iam.login.application.service.validity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Represents an error found when checking the login user's account state. Distinguishes locked and invalid users.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public final class UserValidityCheckError {

    /**
     * Kept private so callers see only the two factories, the two predicates and the string form.
     */
    private enum UserValidityError {
        USER_LOCKED,
        USER_INVALID
    }

    private final UserValidityError errorCode;

    public static UserValidityCheckError userInvalid() {
        return new UserValidityCheckError(UserValidityError.USER_INVALID);
    }

    public static UserValidityCheckError userLocked() {
        return new UserValidityCheckError(UserValidityError.USER_LOCKED);
    }

    public boolean isLockedUser() {
        return UserValidityError.USER_LOCKED == errorCode;
    }

    public boolean isInvalidUser() {
        return UserValidityError.USER_INVALID == errorCode;
    }

    /**
     * Returns the enum constant name, e.g. "USER_LOCKED" for userLocked(). Lombok equality
     * compares this code, so two userLocked() results are equal.
     */
    public String errorCode() {
        return errorCode.toString();
    }

}
