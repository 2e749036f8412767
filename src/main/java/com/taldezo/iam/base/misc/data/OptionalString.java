package com.taldezo.iam.base.misc.data;

import jakarta.annotation.Nullable;

/**
 * OptionalValue for a String: none() marks the value as absent, while of(...) marks it present,
 * even when the string passed is null.
 */
public class OptionalString extends OptionalValue<String> {

    public OptionalString(final boolean hasValue, @Nullable final String value) {
        super(hasValue, value);
    }

    public static OptionalString none() {
        return new OptionalString(false, null);
    }

    public static OptionalString of(final String value) {
        return new OptionalString(true, value);
    }

}
