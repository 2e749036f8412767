package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * Limitable result
 *
 * @param <T> The type of elements of the query result
 */
public interface Limitable<T> extends Result<T> {

    /**
     * Limit the number of results to be returned.
     *
     * @param limit The maximum number
     * @return the limited result
     *
     * @throws IllegalArgumentException iff limit < 0
     */
    Result<T> limit(int limit);

    /**
     * Limit the range of results to be returned.
     *
     * @param from The range is included
     * @param to The range is excluded
     * @return the limited result
     *
     * @throws IllegalArgumentException iff from < 0 or if from > to.
     */
    Result<T> range(int from, int to);
}
