/*
 * Gives every equality checker the same null handling. Identical references, including two nulls,
 * are equal, and a single null yields a difference naming the other side's value. Only two
 * distinct non-null values reach the subclass's internalAreEqual.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import jakarta.annotation.Nullable;

public abstract class AbstractNullAwareChecker<T> implements EqualityChecker<T> {
    @Override
    public final EqualityDescription areEqual(final @Nullable T t1, final @Nullable T t2) {

        if (t1 == t2) {
            return EqualityDescription.equalResult();
        }

        if (t1 == null) {
            return EqualityDescription.nonEqualResult(String.format("Left of %s is null", t2));
        }

        if (t2 == null) {
            return EqualityDescription.nonEqualResult(String.format("Right of %s is null", t1));
        }

        return internalAreEqual(t1, t2);
    }

    protected abstract EqualityDescription internalAreEqual(final T t1, final T t2);
}
