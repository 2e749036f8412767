/*
 * Wraps a Caffeine loading cache so that a failed background reload keeps serving the old value
 * and reports the failure to a listener instead of the caller. The constructor wires the loader
 * into an inner CacheLoader; get and getWithRefreshInfo read through it, and refresh forces a
 * reload and waits for it. Entries become due for refresh one interval after their write and are
 * dropped after two. With a 5-minute interval, a read after 5 minutes starts a reload, and an
 * entry is evicted 10 minutes after its last write.
 */
package com.taldezo.iam.common.domain.service.cache;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A cache that refreshes its values after the configured refresh interval.
 * On a failure to reload a cache value, the previous value is kept and the failure is reported to the
 * {@link RefreshFailureListener}.
 * Values expire after twice the refresh interval.
 */
public final class FailureTolerantExpiringCache<K, V> {
    private final LoadingCache<K, V> cache;

    public FailureTolerantExpiringCache(final Duration refreshInterval,
                                        final ValueLoader<K, V> loader,
                                        final RefreshFailureListener<K> refreshFailureListener) {
        this(refreshInterval, loader, refreshFailureListener, ForkJoinPool.commonPool(), System::nanoTime);
    }

    /**
     * Lets tests supply the refresh executor and a nanosecond clock; the public constructor uses
     * the common ForkJoinPool and System.nanoTime.
     */
    @VisibleForTesting
    FailureTolerantExpiringCache(final Duration refreshInterval,
                                 final ValueLoader<K, V> loader,
                                 final RefreshFailureListener<K> refreshFailureListener,
                                 final Executor refreshExecutor,
                                 final Supplier<Long> nanoTicker) {
        cache = Caffeine.newBuilder()
                        .ticker(nanoTicker::get)
                        .executor(refreshExecutor)
                        .initialCapacity(256)
                        .refreshAfterWrite(refreshInterval)
                        .expireAfterWrite(refreshInterval.multipliedBy(2))
                        .build(new FailureTolerantCacheLoader(loader, refreshFailureListener));
    }

    public V get(K key) {
        return cache.get(key);
    }

    public ValueWithRefreshInfo<V> getWithRefreshInfo(K key) {
        // Peeks without loading or scheduling a refresh, so this is null for an absent key and a
        // first load reports true.
        final V oldValue = cache.policy().getIfPresentQuietly(key);
        final V newValue = cache.get(key);
        // Compares by reference. A reload that kept the previous instance, as after a failure,
        // reports false. So does a read that only schedules an asynchronous refresh and still
        // returns the old value.
        return new ValueWithRefreshInfo<>(newValue, oldValue != newValue);
    }

    public V refresh(K key) {
        try {
            // join blocks until the reload finishes and wraps any failure in CompletionException.
            // A present key goes through reload, which swallows runtime failures, so these mainly
            // come from load on an absent key.
            return cache.refresh(key).join();
        } catch (CompletionException e) {
            // Rethrows the loader's own RuntimeException so callers see it unwrapped; other causes
            // stay wrapped.
            if (e.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw e;
        }
    }

    @FunctionalInterface
    public interface ValueLoader<K, V> {
        V load(K key);
    }

    @FunctionalInterface
    public interface RefreshFailureListener<K> {
        void onRefreshFailure(K key, RuntimeException exception);
    }

    private final class FailureTolerantCacheLoader implements CacheLoader<K, V> {

        private final ValueLoader<K, V> loader;
        private final RefreshFailureListener<K> refreshFailureListener;

        @Override
        public V load(@Nonnull K key) {
            // Serves misses and expired entries; loader exceptions are not caught here and reach
            // the caller of get.
            return loader.load(key);
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public @Nullable V reload(@Nonnull K key, @Nonnull V previousValue) {
            try {
                return loader.load(key);

            } catch (RuntimeException e) {
                // The listener receives the failure and the previous value stays cached, rather
                // than the entry being removed.
                refreshFailureListener.onRefreshFailure(key, e);
                return previousValue;
            }
        }

        @SuppressFBWarnings(justification = "generated code")
        public FailureTolerantCacheLoader(final ValueLoader<K, V> loader, final RefreshFailureListener<K> refreshFailureListener) {
            this.loader = loader;
            this.refreshFailureListener = refreshFailureListener;
        }
    }

    /**
     * hasBeenRefreshed is true when get returned a different instance than was cached just before.
     */
    public record ValueWithRefreshInfo<V>(V value, boolean hasBeenRefreshed) {

    }
}
