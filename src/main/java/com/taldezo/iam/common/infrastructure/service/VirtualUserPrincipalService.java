/*
 * Gives a principal a user that exists only in memory, built from the identity's id value and an
 * empty string array, so no store is read or written. initializePrincipal fills the injected
 * principal and internalInitialize fills one handed in, while save and reload do nothing.
 */
package com.taldezo.iam.common.infrastructure.service;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.principal.UserPrincipalImpl;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.core.misc.impl.persistency.SimplePersistentUser;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public class VirtualUserPrincipalService implements UserPrincipalService, InternalUserPrincipalService {

	private final Provider<UserPrincipal> userPrincipal;

	@Inject
	public VirtualUserPrincipalService(Provider<UserPrincipal> userPrincipal) {
		this.userPrincipal = userPrincipal;
	}

	@Override
	public UserPrincipal initializePrincipal(UserIdentity userIdentity) {
		// The provided principal must be a UserPrincipalImpl, or the cast throws.
		UserPrincipalImpl principal = (UserPrincipalImpl) userPrincipal.get();
		Optional<PersistentUser> user = virtualUser(userIdentity);
		principal.initialize(userIdentity, user);
		return principal;
	}

	@Nonnull
	private static Optional<PersistentUser> virtualUser(UserIdentity userIdentity) {
		// Always present, unlike the persistent service, so the principal never lacks a user; the
		// identity itself is passed on unchanged.
		return Optional.of(new SimplePersistentUser(userIdentity.id().getValue(), new String[0]));
	}

	@Override
	public void internalInitialize(UserIdentity userIdentity, UserPrincipalImpl principal) {
		principal.initialize(userIdentity, virtualUser(userIdentity));
	}

	@Override
	public void savePrincipal() {
		// Noop when user principal does not have an associated repository object
	}

	@Override
	public void reloadPrincipal() {
		// Noop when user principal does not have an associated repository object
	}

}
