/*
 * Holds a shared secret string; a null input becomes an empty string, so value() never returns
 * null.
 */
package com.taldezo.iam.core.domain.model.security;

import jakarta.annotation.Nullable;

import lombok.Value;

@Value
public class SharedSecret {

    String value;

    public static SharedSecret of(@Nullable String value) {
        return new SharedSecret(value);
    }

    private SharedSecret(@Nullable String value) {
        this.value = (value == null) ? "" : value;
    }

}
