/*
 * Logs the current user out of their OAuth2 session tokens. It applies only when the injected
 * principal info reports an authenticated identity, and passes that identity's id to the user
 * session token service. Both collaborators come through providers, so they are resolved again on
 * each call rather than once at construction.
 */
package com.taldezo.iam.oauth2.domain.model.logoutaction;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * A {@link LogoutAction} that removes the OAuth2 session tokens.
 */
public final class OAuth2AsCentricTokenRemoveAction implements LogoutAction {

	private final Provider<PrincipalInfo> principalInfo;

	private final Provider<UserSessionTokenService> userSessionTokenService;

	@Inject
	public OAuth2AsCentricTokenRemoveAction(Provider<PrincipalInfo> principalInfo, Provider<UserSessionTokenService> userSessionTokenService) {
		this.principalInfo = principalInfo;
		this.userSessionTokenService = userSessionTokenService;
	}

	@Override
	public boolean isApplicable() {
		return principalInfo.get().getAuthenticatedIdentity().isPresent();
	}

	@Override
	public void execute() {
		// orElseThrow throws NoSuchElementException when no identity is present, so execute relies
		// on isApplicable having returned true first.
		UserIdentity identity = principalInfo.get().getAuthenticatedIdentity().orElseThrow();
		userSessionTokenService.get().handleLogout(identity.id());
	}
}
