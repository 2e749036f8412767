/*
 * Ends sessions on two sides: first the Airlock control cookie is terminated or cleared, then the
 * IAM session is marked to end when the current REST request finishes. Both collaborators are
 * looked up through their providers on each call.
 */
package com.taldezo.iam.common.application.service;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.service.SessionService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class DefaultSessionTerminationService implements SessionTerminationService {
	private final Provider<AirlockControlCookieService> controlCookieService;
	private final Provider<SessionService> sessionService;

	@Inject
	public DefaultSessionTerminationService(Provider<AirlockControlCookieService> controlCookieService,
											Provider<SessionService> sessionService) {
		this.controlCookieService = controlCookieService;
		this.sessionService = sessionService;
	}


	@Override
	public void terminateSessions() {
		controlCookieService.get().terminateAirlockSession();
		sessionService.get().terminateSessionAtEndOfRestRequest();
	}

	/**
	 * Same order as terminateSessions, but the cookie side calls clearAirlockSession instead of
	 * terminateAirlockSession.
	 */
	@Override
	public void terminateSessionsUsingClear() {
		controlCookieService.get().clearAirlockSession();
		sessionService.get().terminateSessionAtEndOfRestRequest();
	}

	/**
	 * Leaves the Airlock side untouched and only schedules the IAM session to end with the current
	 * REST request.
	 */
	public void terminateOnlyIamSession() {
		sessionService.get().terminateSessionAtEndOfRestRequest();
	}

}
