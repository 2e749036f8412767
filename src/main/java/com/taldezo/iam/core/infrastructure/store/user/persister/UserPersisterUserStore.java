/*
 * User store over a UserPersister that also serves schema and query access. Lookups, updates and
 * license counts go to the persister. Queries and fallback id counting go to a UserIterator, which
 * is the persister itself unless a separate iterator is supplied. Capabilities are derived once
 * from the runtime types of the persister and iterator. Persister exceptions are mapped to
 * not-found, not-unique or general store failure.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister;

import com.taldezo.iam.base.api.domain.model.store.capability.Capability;
import com.taldezo.iam.base.api.domain.model.store.capability.StoreCapabilities;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.store.query.Query;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.PersistentUserQuery;
import com.taldezo.iam.core.infrastructure.store.user.persister.query.UserIteratorProxy;
import com.taldezo.iam.core.infrastructure.store.user.persister.schema.PersistentUserSchema;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.license.application.service.verification.store.LicenseUserCountingUserStore;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

/**
 * A {@link UserStore} for {@link UserPersister} based implementations.
 */
public class UserPersisterUserStore implements UserStore, LicenseUserCountingUserStore {

    private final UserPersister persister;

    /**
     * Source for queries and for the fallback license count. It defaults to the persister, so a
     * store built with the one-argument constructor iterates the persister itself.
     */
    private final UserIterator iterator;

    private final Set<? extends Capability> capabilities;

    public UserPersisterUserStore(UserPersister persister) {
        // Delegates with an empty Optional, making the persister double as the iterator.
        this(persister, Optional.empty());
    }

    public UserPersisterUserStore(@NonNull UserPersister persister, Optional<UserIterator> iterator) {
        this.persister = persister;
        this.iterator = iterator.orElse(persister);

        var c = new HashSet<Capability>();
        // Ignore-case username search is advertised whatever the persister type.
        c.add(UserStoreCapabilities.USERNAME_IGNORE_CASE_SEARCH);
        if (this.persister instanceof ExtendedUserPersister) {
            c.add(StoreCapabilities.RESTORE);
        }
        // Ordering depends on the iterator, not the persister: a separate non-sortable iterator
        // removes ORDERING even if the persister is sortable.
        if (this.iterator instanceof SortableUserIterator) {
            c.add(StoreCapabilities.ORDERING);
        }
        // An unmodifiable snapshot. For an ExtendedUserPersister that is also sortable and used as
        // the iterator, the set holds all three capabilities.
        capabilities = Set.copyOf(c);

    }

    @Override
    public PersistentUser getByIdentity(String userId) {
        try {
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
            // Optional.of rejects null, so a persister returning null instead of throwing
            // NotFoundException makes this throw NullPointerException.
            return Optional.of(persister.getPersistentUserByName(userId));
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
    public UserSchema schema() {
        // A new PersistentUserSchema per call, created without any reference to this store or its
        // persister.
        return new PersistentUserSchema();
    }

    @Override
    public Query<PersistentUser> find() {
        // Each query gets a fresh UserIteratorProxy around this store and the iterator, so queries
        // read from the configured iterator rather than from the persister directly.
        return new PersistentUserQuery(new UserIteratorProxy(this, iterator));
    }

    @Override
    public void update(PersistentUser user) {
        try {
            // Errors are reported against user.getName(), which serves as the identity in store
            // exceptions.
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

    /**
     * Unlike PersisterBasedUserStore, the fallback lists ids through the iterator, so a separate
     * iterator decides which users are counted.
     */
    private int getLicenseRelevantUserCountFromPersister() throws PersisterException {
        if (getPersister() instanceof LicenseUserCounter) {
            return Adapter.adapt(getPersister()).to(LicenseUserCounter.class).countLicenseRelevantUsers();
        }

        // otherwise count all user ids of the iterator
        return iterator.getAllUserIds().size();
    }

    @Override
    public int getEfficientUserCountLimit() {
        // Returns the persister's own limit when it provides one, else a fixed 10,000.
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
