package com.taldezo.iam.base.misc.data;

import jakarta.annotation.Nullable;

/**
 * OptionalValue for a Boolean with three states: none() for no value given, of(null) for an
 * explicit null, and of(true) or of(false).
 */
public class OptionalBoolean extends OptionalValue<Boolean> {

    public OptionalBoolean(final boolean hasValue, @Nullable final Boolean value) {
        super(hasValue, value);
    }

    public static OptionalBoolean none() {
        return new OptionalBoolean(false, null);
    }

    public static OptionalBoolean of(@Nullable final Boolean value) {
        return new OptionalBoolean(true, value);
    }

}
