/*
 * Logout action that delegates to the remember-me logout service when the provider yields one. The
 * provider is queried again on each call, and execute relies on isApplicable having returned true.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeLogoutService;
import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

@Builder
public final class RememberMeLogoutAction implements LogoutAction {
	private Provider<Optional<RememberMeLogoutService>> service;

	@Inject
	public RememberMeLogoutAction(Provider<Optional<RememberMeLogoutService>> service) {
		this.service = service;
	}

	public boolean isApplicable() {
		return service.get().isPresent();
	}

	/**
	 * orElseThrow raises NoSuchElementException when the provider yields an empty Optional.
	 */
	public void execute() {
		service.get().orElseThrow().logout();
	}
}
