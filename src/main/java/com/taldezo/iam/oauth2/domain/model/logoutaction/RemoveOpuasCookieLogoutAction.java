package com.taldezo.iam.oauth2.domain.model.logoutaction;

import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectOpuasCookieService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * A logout action for removal of the OPUAS cookie from the session and the produced cookie in the response if needed.
 */
public final class RemoveOpuasCookieLogoutAction implements LogoutAction {

	private final Provider<OpenIdConnectOpuasCookieService> service;

	@Inject
	public RemoveOpuasCookieLogoutAction(Provider<OpenIdConnectOpuasCookieService> service) {
		this.service = service;
	}

	@Override
	public boolean isApplicable() {
		// Only applicable when the session holds an OPUAS cookie.
		return service.get().hasOpuasCookieInSession();
	}

	@Override
	public void execute() {
		// Removes the cookie from the session and, if needed, from the response.
		service.get().removeOpuasCookie();
	}

}
