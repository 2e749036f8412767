package com.taldezo.iam.admin.api.domain.service.user;

import com.taldezo.iam.admin.api.domain.model.user.ManagedUser;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

/**
 * Two lookups by id: findById reports a missing user as Optional.empty(), while getById returns
 * ManagedUser directly without an Optional.
 */
public interface ManagedUserRepository {

	/**
	 * Retrieves a managed user by his id.
	 *
	 * @param userId the user id
	 * @return the managed user if one was found by the given id
	 */
	ManagedUser getById(UserId userId);

	/**
	 * Retrieves a managed user by his id.
	 *
	 * @param userId the user id
	 * @return the managed user if one was found by the given id or {@link Optional#empty()}
	 */
	Optional<ManagedUser> findById(UserId userId);

	/**
	 * Updates user and all associated information in the data store.
	 *
	 * @param user the user to persist
	 */
	void update(ManagedUser user);

}
