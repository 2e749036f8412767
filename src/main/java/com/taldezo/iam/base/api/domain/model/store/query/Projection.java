package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * Projection of the elements of a query result onto a field.
 *
 * @param <S> The type of the source field
 * @param <T> The type of elements of the projected field
 *
 * @see Field#selector()
 */
public interface Projection<S, T> {
}
