/*
 * Looks up and updates users in the managed user store, limiting lookups to the restrictions held
 * by the injected Restrictions. findById chooses one of three paths depending on whether any
 * restrictions exist and whether the store supports complex queries. getById wraps findById to
 * throw when nothing is found. Both restricted paths fetch at most two matches, so a duplicate
 * identity is detected and reported as not unique.
 */
package com.taldezo.iam.admin.domain.service.user;

import com.taldezo.iam.admin.api.domain.model.user.ManagedUser;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.user.ManagedUserImpl;
import com.taldezo.iam.admin.domain.model.user.Restrictions;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ManagedUserRepositoryImpl implements ManagedUserRepository {

    private final UserStore userStore;
    private final Restrictions restrictions;

    @Inject
    public ManagedUserRepositoryImpl(@Named("MANAGED_USERS_STORE") final UserStore userStore,
            final Restrictions restrictions) {
        this.userStore = userStore;
        this.restrictions = restrictions;
    }

    @Override
    public ManagedUser getById(final UserId username) {
        // An empty result, including a user who exists but is excluded by the restrictions,
        // becomes a not-found exception for the given id.
        return findById(username).orElseThrow(() -> UserEntityNotFoundException.userNotFound(username));
    }

    @Override
    public Optional<ManagedUser> findById(final UserId userId) {
        if (restrictions.getRestrictions().isEmpty()) {
            return userStore.findByIdentity(userId.getValue()).map(ManagedUserImpl::new);
        } else {
            // A store with complex query support takes every restriction in one query. A store
            // without it can only take the id restriction plus one more, so two or more
            // restrictions are rejected with a ViolationException.
            if (UserStoreCapabilities.COMPLEX_QUERIES.isSupportedBy(userStore)) {
                return findUserByComplexQuery(userId);
            } else if (restrictions.getRestrictions().size() == 1) {
                return findUserByNonComplexQuery(userId);
            } else {
                throw new ViolationException(String.format(
                        "Unsupported action: Multiple restrictions on none-complex user store %s",
                        LogUtil.quote(userStore)));
            }
        }
    }

    private Optional<ManagedUser> findUserByComplexQuery(final UserId userId) {
        // The id restriction comes first, followed by every provider restriction, and all of them
        // must hold.
        Stream<Restriction> allRestrictions = Stream.concat(Stream.of(userIdRestriction(userId)),
                restrictionsFromProviders());
        // A limit of two is enough to tell zero, one or several matches apart without reading
        // every match.
        List<PersistentUser> users = userStore.find()
                .whereAllOf(allRestrictions.toArray(Restriction[]::new))
                .limit(2)
                .list();
        checkUniqueUsers(users);
        return users.stream().findFirst().map(ManagedUserImpl::new);
    }

    private Optional<ManagedUser> findUserByNonComplexQuery(final UserId userId) {
        // Only the identity value is selected, so the full user is loaded afterwards by a second
        // findByIdentity call without the restriction, which the first query has already checked.
        List<String> users = userStore.find()
                .where(userIdRestriction(userId))
                .and(restrictions.getRestrictions().getFirst())
                .select(userStore.schema().identity().selector())
                .limit(2)
                .list();
        checkUnique(users);
        return users.stream()
                .findFirst()
                .map(UserId::userId)
                .flatMap(userStore::findByIdentity)
                .map(ManagedUserImpl::new);
    }

    private Restriction userIdRestriction(final UserId userId) {
        return userStore.schema().identity().equal(userId.getValue());
    }

    private Stream<Restriction> restrictionsFromProviders() {
        return restrictions.getRestrictions().stream();
    }

    /**
     * Duplicates are compared as user names. For example, two matching records yield a list of two
     * names, and the exception quotes the first.
     */
    private void checkUniqueUsers(final List<PersistentUser> users) {
        checkUnique(users.stream().map(PersistentUser::getName).collect(Collectors.toList()));
    }

    private void checkUnique(final List<String> users) {
        // Lists of zero or one entry pass, and in the empty case the callers return an empty
        // Optional.
        if (users.size() > 1) {
            throw UserEntityNotUniqueException.userEntityNotUniqueExceptionWithMessage(
                    String.format("User %s in store %s not unique.",
                            LogUtil.logSafeQuote(users.getFirst()),
                            LogUtil.quote(userStore)));
        }
    }

    @Override
    public void update(ManagedUser user) {
        // The user is adapted to PersistentUser and written straight to the store; no restriction
        // is consulted on this path.
        userStore.update(Adapter.adapt(user).to(PersistentUser.class));
    }

}
