package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * Binary composite restriction
 *
 * @param <T> The type of elements of the query result
 *
 * @see Disjunction
 * @see Conjunction
 */
public interface CompositeRestriction<T> extends Disjunction<T>, Conjunction<T> {
}
