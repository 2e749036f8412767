/*
 * Adds insert, delete, restore and identity change to the persister-backed user store. Each
 * operation obtains the ExtendedUserPersister view of the inherited persister through Adapter and
 * calls one method on it. It then translates persister exceptions into store exceptions: not-found
 * to UserEntityNotFoundException, not-unique to UserEntityNotUniqueException, and any other
 * PersisterException to StoreFailureException. Read, update and capability handling come from the
 * superclass.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister;

import com.taldezo.iam.base.api.domain.model.store.capability.StoreCapabilities;
import com.taldezo.iam.base.api.domain.model.store.exception.CapabilityException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.RestoringUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;

public abstract class PersisterBasedUserRepository extends PersisterBasedUserStore implements InsertingUserStore,
        DeletingUserStore, RestoringUserStore, IdentityChangingUserStore {

    /**
     * The constructor takes an ExtendedUserPersister, so the adaptation in each method below
     * targets an interface the persister already implements. For the same reason the superclass
     * grants it RESTORE.
     */
    public PersisterBasedUserRepository(ExtendedUserPersister extendedPersister) {
        super(extendedPersister);
    }

    @Override
    public void insert(PersistentUser user) {
        try {
            Adapter.adapt(getPersister()).to(ExtendedUserPersister.class).insertUser(user);
        } catch (NotUniqueException e) {
            // The conflicting identity is taken from the user's name, the same value the
            // superclass update uses as the identity in its errors.
            throw new UserEntityNotUniqueException(this, UserId.userId(user.getName()), e);
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }

    @Override
    public void delete(String userId) {
        try {
            Adapter.adapt(getPersister()).to(ExtendedUserPersister.class).deleteUser(userId);
        } catch (NotFoundException e) {
            throw UserEntityNotFoundException.userNotFound(userId);
        } catch (NotUniqueException e) {
            throw new UserEntityNotUniqueException(this, UserId.userId(userId), e);
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }

    @Override
    public boolean restore(String id) {
        try {
            // Returns undeleteUser's boolean unchanged; only its exceptions are translated.
            return Adapter.adapt(getPersister()).to(ExtendedUserPersister.class).undeleteUser(id);
        } catch (NotFoundException e) {
            throw UserEntityNotFoundException.userNotFound(id);
        } catch (NotUniqueException e) {
            throw new UserEntityNotUniqueException(this, UserId.userId(id), e);
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }

    @Override
    public void changeIdentity(String existingId, String desiredId) {
        try {
            Adapter.adapt(getPersister()).to(ExtendedUserPersister.class).changeUsername(existingId, desiredId);
        } catch (NotFoundException e) {
            // Not-found is reported for the old id, while not-unique is reported for the new one.
            // For example, changeIdentity("u1", "u2") with "u2" already taken raises a not-unique
            // error naming "u2".
            throw UserEntityNotFoundException.userNotFound(existingId);
        } catch (NotUniqueException e) {
            throw new UserEntityNotUniqueException(this, UserId.userId(desiredId), e);
        } catch (NotImplementedException e) {
            // A persister that cannot rename users signals NotImplementedException, which surfaces
            // as a capability error. It is caught ahead of the general PersisterException branch,
            // so that branch does not turn it into a store failure.
            throw new CapabilityException(this, StoreCapabilities.CHANGE_IDENTITY.getClass());
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }
}
