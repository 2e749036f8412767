package com.taldezo.iam.common.api.domain.model.valueprovider;

/**
 * Provides a value which can be cached.
 *
 * @param <T> type of value that is provided
 */
public interface CachingValueProvider<T> extends ValueProvider<T> {

    /**
     * @param forceRefresh If {@code true} the value provider should refresh its cache from the
     *                     external data source and refresh the cache, if {@code false} the value
     *                     provider can return the value from its cache without fetching it again.
     * @return the stored value
     */
    T getValue(final boolean forceRefresh);
}
