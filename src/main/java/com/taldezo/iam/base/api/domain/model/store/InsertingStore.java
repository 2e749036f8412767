package com.taldezo.iam.base.api.domain.model.store;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;

/**
 * A store supporting insertion.
 *
 * @param <E> The persistent form of the entity
 * @param <I> The type of the identity
 */
public interface InsertingStore<E, I, S> extends Store<E, I, S> {

    /**
     * Insert a new entity to the store.
     *
     * If an entity with the identity already exists in the store it will not be overwritten and
     * an {@link EntityNotUniqueException} is thrown.
     *
     * @param entity The entity to insert
     * @throws EntityNotUniqueException in case the identity of the entity exists in the store.
     */
    void insert(E entity) throws EntityNotUniqueException;
}
