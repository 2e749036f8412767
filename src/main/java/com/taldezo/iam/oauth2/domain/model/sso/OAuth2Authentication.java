/*
 * Runs the two halves of the OAuth2 authorization exchange through the flow engine. Each method
 * gets the current flow from the injected provider, or starts a new one, and hands it an action to
 * run on the step typed as OAuth2AuthorizationVerifyingFlowStep. One action builds the outgoing
 * authorization request; the other checks the incoming response.
 */
package com.taldezo.iam.oauth2.domain.model.sso;

import com.taldezo.iam.common.domain.model.QueryString;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.step.oauth2.OAuth2AuthorizationVerifyingFlowStep;

import jakarta.inject.Inject;

public final class OAuth2Authentication {

	private final FlowProvider flowProvider;

	@Inject
	public OAuth2Authentication(final FlowProvider flowProvider) {
		this.flowProvider = flowProvider;
	}

	public FlowResult buildAuthorizationRequest() {
		return this.flowProvider.getCurrentOrStartNew()
				.execute(OAuth2AuthorizationVerifyingFlowStep::buildAuthorizationRequest, OAuth2AuthorizationVerifyingFlowStep.class);
	}

	/**
	 * The lambda captures queryString, so the step receives it only when the flow runs the action.
	 */
	public FlowResult verifyAuthorizationResponse(final QueryString queryString) {
		return this.flowProvider.getCurrentOrStartNew()
				.execute(flowStep -> flowStep.verifyAuthorizationResponse(queryString), OAuth2AuthorizationVerifyingFlowStep.class);
	}
}
