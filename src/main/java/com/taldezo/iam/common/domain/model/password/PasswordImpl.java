/*
 * Wraps a plain password string as a Password value that compares by content and masks itself in
 * toString, so logging prints a fixed placeholder instead of the secret.
 */
package com.taldezo.iam.common.domain.model.password;

import static com.google.common.base.Preconditions.checkNotNull;

import com.taldezo.iam.common.api.domain.model.password.Password;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public final class PasswordImpl implements Password {

    private static final String PASSWORD_FOR_TO_STRING = "***(masked password)***";

    @Getter
    private final String value;

    /**
     * The only way to create an instance, since the constructor is private; a null value fails at
     * once with a NullPointerException.
     */
    public static Password passwordOf(final String value) {
        checkNotNull(value, "Password must not be null.");
        return new PasswordImpl(value);
    }

    @Override
    public String toString() {
        return PASSWORD_FOR_TO_STRING;
    }
}
