package com.taldezo.iam.base.misc.data;

import jakarta.annotation.Nullable;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Container object which may or may not contain a value; {@code null} values are allowed.
 *
 * @param <T> the type of the object (e.g. String or int)
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class OptionalValue<T> {
    private boolean hasValue;
    @Nullable
    private T value;

    public static <T> OptionalValue<T> none() {
        return new OptionalValue<>(false, null);
    }

    public static <T> OptionalValue<T> of(@Nullable final T value) {
        return new OptionalValue<>(true, value);
    }

    /**
     * A present null is passed to the consumer as null.
     */
    public void ifPresent(final Consumer<? super T> consumer) {
        if (hasValue) {
            consumer.accept(value);
        }
    }

    /**
     * Returns the value whenever present, even if it is null; the alternative is used only when
     * absent.
     */
    @Nullable
    public T orElse(final T alternative) {
        if (hasValue) {
            return value;
        }
        return alternative;
    }

}
