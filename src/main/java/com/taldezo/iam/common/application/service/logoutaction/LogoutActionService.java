/*
 * Runs the injected logout actions. Each action is asked isApplicable first and executed only if
 * it returns true, in the iteration order of the injected Set.
 */
package com.taldezo.iam.common.application.service.logoutaction;

import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;

import jakarta.inject.Inject;

import java.util.Set;

public final class LogoutActionService {

	private final Set<LogoutAction> logoutActions;

	@Inject
	public LogoutActionService(final Set<LogoutAction> logoutActions) {
		this.logoutActions = logoutActions;
	}

	public void executeActions() {
		logoutActions.stream()
			.filter(LogoutAction::isApplicable)
			.forEach(LogoutAction::execute);
	}
}
