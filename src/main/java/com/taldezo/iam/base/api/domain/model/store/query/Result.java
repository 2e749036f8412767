/*
 * Query results only have to supply list(). Through the default method, stream() then works for
 * every implementation.
 */
package com.taldezo.iam.base.api.domain.model.store.query;

import java.util.List;
import java.util.stream.Stream;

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

    /**
     * @return the matching elements as a stream; stores that read lazily override this
     */
    default Stream<T> stream() {
        // The default calls list() first, so the whole result is loaded before streaming. An empty
        // list gives an empty stream.
        return list().stream();
    }
}
