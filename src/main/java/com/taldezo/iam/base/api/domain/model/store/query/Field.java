package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * This refers to a field of the query result.
 *
 * @param <S> The type of the source field, that will be projected out of the query result
 * @param <T> The type of elements of the field
 */
public interface Field<S, T> {

    /**
     * Returns a restriction
     *
     * @param value The value that should be used for the restriction
     * @return The restriction
     *
     * @throws NullPointerException if value is null
     */
    Restriction equal(T value);

    /**
     * Returns a restriction
     *
     * @param value The value of the objects that should not be matched
     * @return The restriction
     *
     * @throws NullPointerException if value is null
     */
    Restriction notEqual(T value);

    /**
     * Returns the projection soley for this field
     *
     * @return the projection
     */
    Projection<S, T> selector();
}
