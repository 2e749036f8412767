/*
 * Enumerates the reasons a password check can fail, each with a readable description exposed
 * through a generated getter.
 */
package com.taldezo.iam.common.domain.model.password;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum PasswordCheckFailure {

    USER_NOT_FOUND("user was not found"),
    USER_INVALID("user is not valid"),
    USER_LOCKED("user is locked"),
    DECRYPTION_FAILED("password decryption failed");

    @Getter
    private final String description;
}
