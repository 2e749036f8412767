package com.taldezo.iam.base.api.domain.model.store;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.store.query.Query;

import java.util.Optional;

/**
 * A store for entities
 *
 * @param <E> The persistent form of the entity
 * @param <I> The type of the identity
 */
public interface Store<E, I, S> extends CapabilitySource {

    /**
     * Get an entity.
     * <p>
     * Entities removed from the store are not contained in the result of this method.
     *
     * @param identity The identity of the entity to return
     * @return Returns the requested entity
     * @throws EntityNotFoundException in case no entity with the given identity exists.
     */
    E getByIdentity(I identity) throws EntityNotFoundException;

    /**
     * Get an entity.
     * <p>
     * Entities removed from the store are not contained in the result of this method.
     *
     * @param identity The identity of the entity to return
     * @return Returns the requested entity
     */
    Optional<E> findByIdentity(I identity);


    /**
     * @return metadata about the entity data stored in this store, depending on implementation it can be the database schema for example.
     */
    S schema();

    /**
     * Create a persistent query.
     *
     * Entities soft deleted, not restorable, from the store are not contained in the result of this method.
     * If the store supports versions, only the latests versions of the entities will be considered.
     *
     * @return the query
     */
    Query<E> find();

    /**
     * Update an entity.
     *
     * @param entity The entity to update.
     * @throws EntityNotFoundException in case the identity of the entity is not found in the store.
     */
    void update(E entity) throws EntityNotFoundException;
}
