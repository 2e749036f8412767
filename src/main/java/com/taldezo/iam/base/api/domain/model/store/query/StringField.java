package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * String fields
 *
 * @param <T> The type of elements of the query result
 */
public interface StringField<T> extends StringLikeField<T, String> {

}
