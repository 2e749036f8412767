package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * Order direction
 *
 * @param <T> The type of elements of the query result
 */
public interface Order<T> {

    /**
     * Ascending order
     *
     * @return the repeatable order
     */
    Orderable<T> ascending();

    /**
     * Descending order
     *
     * @return the repeatable order
     */
    Orderable<T> descending();
}
