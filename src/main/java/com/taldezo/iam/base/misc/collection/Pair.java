/*
 * Immutable two-value holder built only through the pair() factory. Lombok derives equals,
 * hashCode and toString from both fields.
 */
package com.taldezo.iam.base.misc.collection;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An immutable pair of two values; either may be {@code null}.
 */
@EqualsAndHashCode
@ToString
public final class Pair<A, B> {

    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Example: pair(null, 1) equals another pair(null, 1), since Lombok's equals compares both
     * components null-safely.
     */
    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
