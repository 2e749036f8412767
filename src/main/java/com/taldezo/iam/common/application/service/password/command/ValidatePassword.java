/*
 * Holds an optional user id and a password. The builder is seeded from the private no-argument
 * constructor, so a built instance without a user id carries an empty Optional, and password stays
 * null unless it is set.
 */
package com.taldezo.iam.common.application.service.password.command;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@AllArgsConstructor
@Builder(toBuilder = true)
public final class ValidatePassword {
    private final Optional<String> userId;
    private String password;

    private ValidatePassword() {
        userId = Optional.empty();
    }

    // Builders start with an empty user id rather than null.
    public static ValidatePasswordBuilder builder() {
        return new ValidatePassword().toBuilder();
    }

}
