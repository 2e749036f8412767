package com.taldezo.iam.base.api.domain.model.store;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;

/**
 * A store supporting change of identity.
 *
 * @param <E> The persistent form of the entity
 * @param <I> The type of the identity
 */
public interface IdentityChangingStore<E, I, S> extends Store<E, I, S> {

    /**
     * Change the identity of an existing entity.
     *
     * @param oldIdentity The identity of the entity to change
     * @param newIdentity The new identity of the entity
     * @throws EntityNotFoundException in case no entity with the given oldIdentity exists.
     * @throws EntityNotUniqueException in case an entity with the given newIdentity exists.
     */
    void changeIdentity(I oldIdentity, I newIdentity) throws EntityNotFoundException, EntityNotUniqueException;
}
