package com.taldezo.iam.core.application.configuration;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.function.Function;

/**
 * No matter what the parameter is, the value provided by the {@link Function} will be put
 * into a LoadingCache with size 1.
 * <p>
 * If no matching element provided by the function exists, it will be calculated via the function.
 * <p>
 * If an element exists in the cache but its key does not match, it will be recalculated and stored once again.
 *
 * @param <K> Type of the key parameter
 * @param <V> Return type of the function
 */
public class SingletonCache<K, V> {
    private final LoadingCache<K, V> cache;

    public SingletonCache(Function<K, V> f) {
        // Size one means a call with a different key evicts the held entry, so alternating between
        // two keys runs the function on every call.
        cache = CacheBuilder.newBuilder()
                .maximumSize(1L)
                .concurrencyLevel(1)
                .build(new CacheLoader<K, V>() {
                    // Guava's loading cache rejects a null result from the loader, so the function
                    // must not return null.
                    public V load(K key) {
                        return f.apply(key);
                    }
                });
    }

    public V get(K key) {
        return cache.getUnchecked(key);
    }
}
