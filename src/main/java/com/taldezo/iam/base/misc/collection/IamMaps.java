/*
 * Static helpers that merge maps into new HashMaps. There is a flat merge of any number of maps, a
 * two-map merge that reports overridden keys, and a deep merge for nested String-keyed maps, such
 * as configuration trees. Later inputs win on key conflicts.
 */
package com.taldezo.iam.base.misc.collection;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class IamMaps {

    private IamMaps() {
        throw new AssertionError();
    }

    /**
     * Merges the given maps into a new mutable map. For a key present in several maps, the value
     * of the last map wins. None of the inputs is modified.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> mergeMaps(Map<? extends K, ? extends V>... maps) {
        Map<K, V> result = new HashMap<>();
        for (Map<? extends K, ? extends V> map : maps) {
            // Maps are applied in argument order. Example: {a=1,b=2} then {b=3} gives {a=1,b=3}.
            result.putAll(map);
        }
        return result;
    }

    /**
     * Merges two maps into a new mutable map; for a key present in both, the value of
     * {@code newer} wins and the key is passed to {@code onOverride} first.
     */
    public static <K, V> Map<K, V> mergeMaps(Map<? extends K, ? extends V> older, Map<? extends K, ? extends V> newer,
                                             Consumer<? super K> onOverride) {
        Map<K, V> result = new HashMap<>(older);
        newer.forEach((key, value) -> {
            // The check runs before put, so the callback fires only for keys already in older,
            // including keys that older maps to null.
            if (result.containsKey(key)) {
                onOverride.accept(key);
            }
            result.put(key, value);
        });
        return result;
    }

    /**
     * Merges {@code addition} into a new mutable copy of {@code base}. Where both hold a map
     * under the same key, the two maps are merged the same way, level by level; otherwise the
     * value of {@code addition} wins.
     */
    public static Map<String, Object> mergeMapsRecursively(Map<String, ?> base, Map<String, ?> addition) {
        // Only the top level is copied. Nested maps that addition does not touch are still shared
        // with base.
        Map<String, Object> result = new HashMap<>(base);
        addition.forEach((key, value) -> {
            Object existing = result.get(key);
            // Only map-on-map recurses. A map meeting a non-map value, including null, is replaced
            // by addition's value.
            if (existing instanceof Map<?, ?> existingMap && value instanceof Map<?, ?> valueMap) {
                // Example: base {db={host=a,port=1}} and addition {db={port=2}} give
                // {db={host=a,port=2}}.
                result.put(key, mergeMapsRecursively(asStringKeyed(existingMap), asStringKeyed(valueMap)));
            } else {
                result.put(key, value);
            }
        });
        return result;
    }

    private static Map<String, Object> asStringKeyed(Map<?, ?> map) {
        Map<String, Object> result = new HashMap<>();
        // Keys become strings via String.valueOf, so Integer 1 becomes "1". Keys that turn into
        // the same string collapse, with the later one in iteration order winning.
        map.forEach((key, value) -> result.put(String.valueOf(key), value));
        return result;
    }
}
