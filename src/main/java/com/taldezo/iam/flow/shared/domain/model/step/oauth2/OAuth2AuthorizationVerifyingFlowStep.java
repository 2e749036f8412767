/*
 * Declares a flow step that builds an OAuth2 client authorization request and verifies the
 * authorization response passed in as a query string. Each call returns a step result, and the
 * step can report actions asking for authorization or for the authorization URI, plus one failure
 * error.
 */
package com.taldezo.iam.flow.shared.domain.model.step.oauth2;

import com.taldezo.iam.common.domain.model.QueryString;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface OAuth2AuthorizationVerifyingFlowStep extends FlowStep {

	StepResult buildAuthorizationRequest();

	StepResult verifyAuthorizationResponse(QueryString query);

	enum OAuth2AuthorizationVerifyingFlowStepAction implements StepAction {
		OAUTH2_CLIENT_AUTHORIZATION_REQUIRED, OAUTH2_CLIENT_AUTHORIZATION_URI_RETRIEVAL_REQUIRED,;
	}

	enum OAuth2AuthorizationVerifyingFlowStepError implements StepError {
		OAUTH2_CLIENT_AUTHORIZATION_FAILED,;
	}

}
