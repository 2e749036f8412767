package com.taldezo.iam.core.infrastructure.store.user.persister;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.infrastructure.store.user.db.DatabaseUserStore;
import com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;

import java.util.Optional;

/**
 * Creates a {@link UserStore} for the given {@link UserPersister} instances. Depending on the persister instance,
 * either a proxy or a native user store is built.
 */
public final class UserPersisterUserStoreFactory {

	/**
	 * Create a user store suitable for this persister configuration.
	 * @param backingPersister is the persister on which this new user store shall be based upon
	 * @param iterator is the iterator to the user list provided by the persister, Optional.empty if not specified
	 * @return the user store implementation
	 */
	public static UserStore userStoreFrom(
			final UserPersister backingPersister, final Optional<UserIterator> iterator) {
		// Without an iterator the store type follows the persister type, so database persisters
		// and store providers get their own stores. With an iterator the result is always
		// persister-backed.
		if (iterator.isEmpty()) {
			return userStoreFrom(backingPersister);
		}
		return userPersisterBackedUserStore(backingPersister, iterator);
	}

	/**
	 * Create a user store suitable for this persister configuration.
	 * @param backingPersister is the persister on which this new user store shall be based upon
	 * @return the user store implementation
	 */
	public static UserStore userStoreFrom(final UserPersister backingPersister) {
		// The database check runs before the provider check, so a persister that is both gets a
		// DatabaseUserStore.
		if (backingPersister instanceof final DatabaseUserPersister dbPersister) {
			return new DatabaseUserStore(dbPersister);
		}
		if (backingPersister instanceof final UserStoreProvider provider) {
			return provider.getUserStore();
		}
		return userPersisterBackedUserStore(backingPersister, Optional.empty());
	}

	/**
	 * Builds a user store backed by the given persister.
	 * @param userPersister the persister backing the user store
	 * @param iterator iteration handle to specific user iterator
	 * @return a {@link UserPersisterUserRepository} if the persister is an {@link ExtendedUserPersister},
	 * {@link UserPersisterUserStore} otherwise
	 */
	private static UserStore userPersisterBackedUserStore(
			final UserPersister userPersister, final Optional<UserIterator> iterator) {
		// Extended persisters get the repository variant. The optional iterator is passed on
		// unchanged in both cases.
		if (userPersister instanceof final ExtendedUserPersister extendedUserPersister) {
			return new UserPersisterUserRepository(extendedUserPersister, iterator);
		}
		return new UserPersisterUserStore(userPersister, iterator);
	}

	/**
	 * Static-only class. The throw also stops instantiation through reflection.
	 */
	private UserPersisterUserStoreFactory() {
		throw new AssertionError();
	}
}
