/*
 * Checks a username and password pair by running UsernamePasswordAuthenticationStep.checkPassword
 * in the flow from FlowProvider.getCurrentOrStartNew().
 */
package com.taldezo.iam.authentication.application.service.password;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

public final class UsernamePasswordAuthentication {

	private final FlowProvider flowProvider;

	@Inject
	public UsernamePasswordAuthentication(FlowProvider flowProvider) {
		this.flowProvider = flowProvider;
	}

	public FlowResult checkPassword(String username, Password password) {
		// Both credentials are captured by the lambda and handed to the step together when the
		// flow executes it. The FlowResult is returned as is.
		return (flowProvider.getCurrentOrStartNew().execute(step -> step.checkPassword(username, password), UsernamePasswordAuthenticationStep.class));
	}

}
