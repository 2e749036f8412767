package com.taldezo.iam.base.misc.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class IamCollections {

    private IamCollections() {
        throw new AssertionError();
    }

    /**
     * Merge the content of 2 collections into one collection.
     *
     * @param a An input collection.
     * @param b An input collection.
     * @param <T> Type of the elements.
     * @return A Collection containing the content of both inputs.
     */
    public static <T> Collection<T> mergeCollections(final Collection<T> a, final Collection<T> b) {
        // Always a new ArrayList: duplicates are kept, elements of a come before those of b, and
        // neither input is modified. A null argument throws.
        final Collection<T> result = new ArrayList<>();
        result.addAll(a);
        result.addAll(b);
        return result;
    }

    /**
     * Create a map with the given key mapping to {@code null}.
     *
     * @param key the key
     * @param <T> Type of the values.
     * @return a map with the single entry of the given key mapping to {@code null}.
     */
    public static <T> Map<String, T> nullMap(final String key) {
        // A mutable HashMap is used because immutable factories such as Map.of reject null values.
        final Map<String, T> map = new HashMap<>();
        map.put(key, null);
        return map;
    }
}
