/*
 * OptionalValue for arrays: noArray() means no array was given, while of(...) means one was given,
 * even a null one.
 */
package com.taldezo.iam.base.misc.data;

import jakarta.annotation.Nullable;

public class OptionalArray<T> extends OptionalValue<T[]> {

    public OptionalArray(final boolean hasValue, @Nullable final T[] value) {
        super(hasValue, value);
    }

    public static <T> OptionalArray<T> noArray() {
        return new OptionalArray<>(false, null);
    }

    public static <T> OptionalArray<T> of(final T[] value) {
        return new OptionalArray<>(true, value);
    }

}
