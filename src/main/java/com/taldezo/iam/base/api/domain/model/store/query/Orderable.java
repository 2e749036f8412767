package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * Repeatable and orderable result
 *
 * @param <T> The type of elements of the query result
 */
public interface Orderable<T> extends Selectable<T> {

    /**
     * Order the elements of the query result by the given fiels.
     *
     * @param orderField The field name
     * @param <F> The type of the field
     * @return the order
     *
     * @throws com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException if the underlying store does not support ordering for the given field
     */
    <F> Order<T> orderBy(Field<T, F> orderField);
}
