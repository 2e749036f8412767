/*
 * Adds insert and delete to the LDAP user store for connectors that also implement
 * ExtendedUserPersister. Each operation casts the shared connector to that interface, calls it,
 * and translates persister exceptions into store exceptions. A uniqueness conflict becomes
 * UserEntityNotUniqueException, a missing user becomes UserEntityNotFoundException, and any other
 * PersisterException becomes StoreFailureException.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;

public class ExtendedLdapUserStore extends LdapUserStore implements InsertingUserStore, DeletingUserStore {

	/**
	 * LdapUserStore.of creates this store only after checking that the connector is an
	 * ExtendedUserPersister, and the casts in insert and delete rely on that check.
	 */
	protected ExtendedLdapUserStore(DirectoryConnector connector) {
		super(connector);
	}

	@Override
	public void insert(PersistentUser entity) throws UserEntityNotUniqueException {
		try {
			((ExtendedUserPersister)getConnector()).insertUser(entity);
		} catch (NotUniqueException e) {
			// The conflicting user is identified by the entity's name, so the exception names the
			// user whose insert was rejected.
			throw new UserEntityNotUniqueException(this, UserId.userId(entity.getName()), e);
		} catch (PersisterException e) {
			throw new StoreFailureException(e);
		}
	}

	@Override
	public void delete(String identity) {
		try {
			((ExtendedUserPersister)getConnector()).deleteUser(identity);
		} catch (NotFoundException e) {
			throw UserEntityNotFoundException.userNotFound(identity);
		} catch (NotUniqueException e) {
			// Delete can also report non-uniqueness, for example when the identity matches more
			// than one directory entry; it is keyed by the identity that was passed in.
			throw new UserEntityNotUniqueException(this, UserId.userId(identity), e);
		} catch (PersisterException e) {
			throw new StoreFailureException(e);
		}
	}
}
