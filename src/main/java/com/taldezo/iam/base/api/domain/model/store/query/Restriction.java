package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * A restriction for a query
 *
 * This can be a field restriction, like that on a {@link StringLikeField}, or could be
 * for a plugin and can be a field restriction or anything the store can apply to the query
 *
 * @see Query#where(Restriction)
 */
public interface Restriction {
    // This is just a marker interface
}
