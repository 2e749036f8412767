/*
 * No-op UserPrincipalService in which saving and reloading do nothing and initializing a principal
 * is refused.
 */
package com.taldezo.iam.login.rest.infrastructure.factory;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;

public final class NopUserPrincipalService implements UserPrincipalService {
	@Override
	public UserPrincipal initializePrincipal(UserIdentity userIdentity) {
		// Throws instead of returning a principal, so any path that needs a principal stops here
		// when this implementation is bound.
		throw new UnsupportedOperationException();
	}

	@Override
	public void savePrincipal() {

	}

	@Override
	public void reloadPrincipal() {

	}
}
