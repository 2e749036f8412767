package com.taldezo.iam.authentication.application.service.oauth2;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

/**
 * Handles FlowResult and turns into OAuth 2.0 error for prompt=none use case
 */
public interface OpenIdConnectPromptNoneFlowResultHandler {

	/**
	 * Terminates the flow. Returns the same result if it already holds an OAuth 2.0 error, else an
	 * OAuth2FailureFlowResult with appropriate OAuth2Error.
	 */
	FlowResult handleFailedFlowResultForPromptNone(FlowResult result, OAuth2FailureProvider oAuth2Failure);

	/**
	 * Lets the caller decide how an OAuth2Error and its description are turned into a FlowResult.
	 */
	@FunctionalInterface
	interface OAuth2FailureProvider {
		/**
		 * Receives a fixed description per error, for example "Server error".
		 */
		FlowResult createOAuth2Failure(OAuth2Error oAuth2Error, String description);
	}
}
