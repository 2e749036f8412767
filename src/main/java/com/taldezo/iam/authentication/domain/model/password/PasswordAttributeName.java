package com.taldezo.iam.authentication.domain.model.password;

import java.util.Objects;

/**
 * The name of an attribute mapped to a password.
 *
 * @param passwordAttribute the attribute name, must not be null
 */
public record PasswordAttributeName(String passwordAttribute) {

    /**
     * Null fails at construction with NullPointerException, so the accessor never returns null.
     */
    public PasswordAttributeName {
        Objects.requireNonNull(passwordAttribute);
    }
}
