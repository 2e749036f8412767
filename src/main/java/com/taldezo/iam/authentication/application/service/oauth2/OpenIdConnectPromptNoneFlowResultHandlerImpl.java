/*
 * Converts a FlowResult that did not succeed under prompt=none into an OAuth 2.0 failure built by
 * the caller's OAuth2FailureProvider. The current flow is always aborted first. Results that
 * already carry an invalid-authorization-request error pass through unchanged. All other results
 * are mapped to server_error, access_denied, interaction_required or login_required, in that order
 * of precedence.
 */
package com.taldezo.iam.authentication.application.service.oauth2;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.application.service.flow.FlowTerminationService;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class OpenIdConnectPromptNoneFlowResultHandlerImpl implements OpenIdConnectPromptNoneFlowResultHandler {

	private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectPromptNoneFlowResultHandlerImpl.class);

	private final Provider<UserSession> userSession;
	private final Provider<FlowTerminationService> flowTerminationService;

	@Inject
	public OpenIdConnectPromptNoneFlowResultHandlerImpl(
		Provider<UserSession> userSession,
		Provider<FlowTerminationService> flowTerminationService
	) {
		this.userSession = userSession;
		this.flowTerminationService = flowTerminationService;
	}

	@Override
	public FlowResult handleFailedFlowResultForPromptNone(FlowResult result, OAuth2FailureProvider oAuth2Failure) {
		// Abort runs before any check, so the flow ends even when the result is returned
		// unchanged.
		flowTerminationService.get().abortFlow();

		if (containsOAuth2Error(result)) {
			return result;
		}

		// The branches are checked in order. For example, a result that has not failed, still has
		// a next step and comes from a session with a user id gives interaction_required. The same
		// result without a user id gives login_required. A failed result with no next step gives
		// access_denied, unless it is an internal error.
		if (result.hasInternalError()) {
			LOG.info("Internal error in flow, returning 'server error'.");
			return oAuth2Failure.createOAuth2Failure(OAuth2Error.SERVER_ERROR, "Server error");
		} else if (result.isFailed() && result.nextStep().isEmpty()) {
			LOG.info("Flow failed, returning 'access denied'.");
			return oAuth2Failure.createOAuth2Failure(OAuth2Error.ACCESS_DENIED, "Authentication failed");
		} else if (userSession.get().userId().isPresent()) {
			LOG.info("Flow requires interaction, terminating flow and returning 'interaction required'.");
			return oAuth2Failure.createOAuth2Failure(OAuth2Error.INTERACTION_REQUIRED, "Authentication requires interaction");
		} else {
			LOG.info("Flow requires interaction, terminating flow and returning 'login required'.");
			return oAuth2Failure.createOAuth2Failure(OAuth2Error.LOGIN_REQUIRED, "Authentication required");
		}
	}

	/**
	 * Matches only the invalid-authorization-request error, and compares it by name.
	 */
	private static boolean containsOAuth2Error(FlowResult result) {
		return result
			.error()
			.isPresent()
			&&
			result.error().get().name().equals(OAuth2AuthorizationService.OAuth2AuthorizationEndpointErrors.OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST.name());
	}

}
