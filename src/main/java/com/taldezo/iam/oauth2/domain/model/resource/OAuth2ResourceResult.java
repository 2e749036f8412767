package com.taldezo.iam.oauth2.domain.model.resource;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * This class represents an OAuth2 resource result.
 *
 */
@Getter
public final class OAuth2ResourceResult {

    /** The result map. */
    private final Map<String, Object> map = new HashMap<>();

    /**
     * Private constructor; use {@link #resourceResult()} instead.
     */
    private OAuth2ResourceResult() {
    }

    /** @return A fresh {@link OAuth2ResourceResult} */
    public static OAuth2ResourceResult resourceResult() {
        return new OAuth2ResourceResult();
    }

    /**
     * Adds a new resource result.
     *
     * @param key The resource ID
     * @param value The resource value
     * @return {@code this}
     */
    public OAuth2ResourceResult add(OAuth2ResourceIdentifier key, Object value) {
        // Adding the same id twice keeps only the later value. HashMap also allows a null value
        // here.
        map.put(key.getId(), value);
        return this;
    }

    /**
     * Merges the given result with {@code this}. If there are duplicate keys in the maps, the one that is in the given
     * map takes precedence.
     *
     * @param other The other resource result
     * @return {@code this}
     */
    public OAuth2ResourceResult merge(OAuth2ResourceResult other) {
        // Entries from other overwrite equal keys in this result, while other itself is left
        // unchanged. Merging a result into itself changes nothing.
        map.putAll(other.map);
        return this;
    }

    /** @return Whether this is empty */
    public boolean isEmpty() {
        return map.isEmpty();
    }
}
