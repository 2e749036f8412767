package com.taldezo.iam.base.api.domain.model.store;

/**
 * A store supporting deletion.
 *
 * @param <E> The persistent form of the entity
 * @param <I> The type of the identity
 */
public interface DeletingStore<E, I, S> extends Store<E, I, S> {

    /**
     * Delete the entity identified by its identity.
     *
     * @param identity The identity of the entity to delete
     */
    void delete(I identity);
}
