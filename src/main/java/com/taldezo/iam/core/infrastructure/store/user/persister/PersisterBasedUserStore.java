/*
 * Read, update and license-counting base for user stores backed by a UserPersister. Lookups and
 * updates call the persister directly and map its exceptions to store exceptions, and subclasses
 * reach the same persister through getPersister. License counting prefers a LicenseUserCounter
 * view of the persister and otherwise falls back to listing all user ids. The capability set is
 * computed once in the constructor and does not change afterward.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister;

import com.taldezo.iam.base.api.domain.model.store.capability.Capability;
import com.taldezo.iam.base.api.domain.model.store.capability.StoreCapabilities;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.license.application.service.verification.store.LicenseUserCountingUserStore;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public abstract class PersisterBasedUserStore implements UserStore, LicenseUserCountingUserStore {

    private final UserPersister persister;
    /**
     * Set.copyOf returns an unmodifiable set, so callers of capabilities() cannot add to it.
     */
    private final Set<? extends Capability> capabilities;

    public PersisterBasedUserStore(UserPersister persister) {
        // Fails fast with a NullPointerException on a null persister, before any field is set.
        Preconditions.checkNotNull(persister);
        this.persister = persister;

        var c = new HashSet<Capability>();
        // Only an ExtendedUserPersister advertises RESTORE; a plain UserPersister yields an empty
        // capability set.
        if (this.persister instanceof ExtendedUserPersister) {
            c.add(StoreCapabilities.RESTORE);
        }
        capabilities = Set.copyOf(c);
    }

    @Override
    public PersistentUser getByIdentity(String userId) {
        try {
            // getByIdentity and findByIdentity differ only in not-found handling: this one throws,
            // while findByIdentity returns Optional.empty().
            return persister.getPersistentUserByName(userId);
        } catch (NotFoundException e) {
            throw UserEntityNotFoundException.userNotFound(userId);
        } catch (NotUniqueException e) {
            throw new UserEntityNotUniqueException(this, UserId.userId(userId), e);
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }

    @Override
    public Optional<PersistentUser> findByIdentity(String userId) {
        try {
            var persistentUser = persister.getPersistentUserByName(userId);
            // Optional.of rejects null, so a persister returning null instead of throwing
            // NotFoundException makes this throw NullPointerException.
            return Optional.of(persistentUser);
        } catch (NotFoundException e) {
            // intentionally ignore not found exception
            return Optional.empty();
        } catch (NotUniqueException e) {
            throw new UserEntityNotUniqueException(this, UserId.userId(userId), e);
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }

    @Override
    public void update(PersistentUser user) {
        try {
            // Errors are reported against user.getName(), so the user's name serves as its
            // identity in store exceptions.
            persister.makeUserPersistent(user);
        } catch (NotFoundException e) {
            throw UserEntityNotFoundException.userNotFound(user.getName());
        } catch (NotUniqueException e) {
            throw new UserEntityNotUniqueException(this, UserId.userId(user.getName()), e);
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }

    protected UserPersister getPersister() {
        return persister;
    }

    @Override
    public int countLicenseRelevantUsers() {
        try {
            return getLicenseRelevantUserCountFromPersister();
        } catch (PersisterException e) {
            throw new StoreFailureException(this, e);
        }
    }

    private int getLicenseRelevantUserCountFromPersister() throws PersisterException {
        if (getPersister() instanceof LicenseUserCounter) {
            // Delegates when the persister keeps its own license-relevant count. Otherwise every
            // user id is loaded and the list size is returned, which costs a full id listing.
            return Adapter.adapt(getPersister()).to(LicenseUserCounter.class).countLicenseRelevantUsers();
        }

        // otherwise count all user ids of the persister
        return getPersister().getAllUserIds().size();
    }

    @Override
    public int getEfficientUserCountLimit() {
        // Returns the persister's own limit when it has a counter, else a fixed 10,000. The
        // fallback is the same for any persister lacking LicenseUserCounter.
        if (getPersister() instanceof LicenseUserCounter) {
            return Adapter.adapt(getPersister()).to(LicenseUserCounter.class).getEfficientUserCountLimit();
        }

        // default limit for persisters without their own counter
        return 10_000;
    }

    @Override
    public Set<? extends Capability> capabilities() {
        return capabilities;
    }

}
