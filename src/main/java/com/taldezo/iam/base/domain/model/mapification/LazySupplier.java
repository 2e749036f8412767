/*
 * Supplier that holds a raw value and runs the deserializer on it at the first get(), caching the
 * result under the instance lock; alreadySupplied wraps a finished result instead.
 */
package com.taldezo.iam.base.domain.model.mapification;

import static lombok.AccessLevel.PRIVATE;

import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = PRIVATE)
public class LazySupplier<R, T> implements Supplier<T> {

    @Getter
    private final R rawValue;
    private final Function<R, T> deserializer;
    private T result;

    public LazySupplier(final R rawValue, final Function<R, T> deserializer) {
        this.rawValue = rawValue;
        this.deserializer = deserializer;
    }

    @Override
    public synchronized T get() {
        // A null result is not cached, so a deserializer that returns null runs again on every
        // call and hasBeenSupplied stays false.
        if (result == null) {
            result = deserializer.apply(rawValue);
        }
        return result;
    }

    public boolean hasBeenSupplied() {
        return result != null;
    }

    public static <R, T> LazySupplier<R, T> alreadySupplied(final T result) {
        return new LazySupplier<>(null, null, result);
    }
}
