/*
 * Backs the user principal with a user store. Initialization looks the identity up, and if a
 * stored user is found, its name becomes the id while the provided username is kept.
 * initializePrincipal fills the injected principal and internalInitialize fills one handed in.
 * savePrincipal and reloadPrincipal act only when the current principal has a stored user.
 */
package com.taldezo.iam.common.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.principal.UserPrincipalImpl;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public class PersistentUserPrincipalService
		implements UserPrincipalService, InternalUserPrincipalService {

	private final Provider<UserStore> userStore;
	private final Provider<UserPrincipal> userPrincipal;

	@Inject
	public PersistentUserPrincipalService(
			Provider<UserStore> userStore, Provider<UserPrincipal> userPrincipal) {
		this.userStore = userStore;
		this.userPrincipal = userPrincipal;
	}

	@Override
	public UserPrincipal initializePrincipal(UserIdentity userIdentity) {
		Optional<PersistentUser> user = loadOptionalUser(userIdentity);
		// The cast requires the provided principal to be a UserPrincipalImpl; any other type
		// throws ClassCastException.
		UserPrincipalImpl principal = (UserPrincipalImpl) userPrincipal.get();
		UserIdentity reloadedUserIdentity = getPersistentUserIdentity(userIdentity, user);
		principal.initialize(reloadedUserIdentity, user);
		return principal;
	}

	@Override
	public void internalInitialize(UserIdentity userIdentity, UserPrincipalImpl principal) {
		Optional<PersistentUser> user = loadOptionalUser(userIdentity);
		principal.initialize(getPersistentUserIdentity(userIdentity, user), user);
	}

	private static UserIdentity getPersistentUserIdentity(
			UserIdentity userIdentity, Optional<PersistentUser> user) {
		// With no stored user the original id is kept. For example, a store hit whose name is
		// alice yields id alice, paired with the unchanged provided username.
		UserId finalUserId = user.map(PersistentUser::getName).map(UserId::userId).orElse(userIdentity.id());
		return new UserIdentity(finalUserId, userIdentity.providedUsername());
	}

	private Optional<PersistentUser> loadOptionalUser(UserIdentity userIdentity) {
		return userStore.get().findByIdentity(userIdentity.id());
	}

	@Override
	public void savePrincipal() {
		if (userPrincipal.get().userOptional().isPresent()) {
			userStore.get().update(userPrincipal.get().user());
		}
	}

	@Override
	public void reloadPrincipal() {
		if (userPrincipal.get().userOptional().isPresent()) {
			// If the user is no longer found in the store, the principal is left as it was.
			userStore.get()
					.findByIdentity(userPrincipal.get().getId())
					.ifPresent(user -> ((UserPrincipalImpl) userPrincipal.get()).update(user));
		}
	}

}
