package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * Selectable result
 *
 * @param <T> The type of elements of the query result
 */
public interface Selectable<T> extends Limitable<T> {

    /**
     * Builds a new intermediate query from the selected field.
     *
     * @param projection The projection onto the selected field
     * @param <U> The new type of the elements of the query
     * @return The query with the selected field
     */
    <U> Limitable<U> select(Projection<T, U> projection);

    /**
     * Aggregates the given field
     *
     * @param projection The projection onto the aggregated field
     * @param <U> The aggregated type
     * @return The aggregate value
     */
    <U> U aggregate(Projection<T, U> projection);
}
