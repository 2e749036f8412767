package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * Fields of type boolean.
 *
 * @param <T> The type of elements of the query result
 */
public interface BooleanField<T> extends Field<T, Boolean> {
}
