package com.taldezo.iam.base.api.domain.model.store.query;

import java.util.List;

/**
 * The result of a query.
 *
 * @param <T> the type of the result elements
 */
public interface Result<T> {

    /**
     * @return the matching elements
     */
    List<T> list();
}
