/*
 * Exposes polling of the Airlock 2FA authentication status as a flow command: the public method
 * wraps its step call in a function, and executeStepMethod hands that function and the step class
 * to the flow obtained from the FlowProvider.
 */
package com.taldezo.iam.authentication.application.service.airlock2fa;

import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStep;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class Airlock2FAAuthentication {

	private final FlowProvider flowProvider;

	@Inject
	public Airlock2FAAuthentication(FlowProvider flowProvider) {
		this.flowProvider = flowProvider;
	}

	public FlowResult pollAuthenticationStatus(boolean queryOnly) {
		// queryOnly is captured by the lambda and passed unchanged to the step's own poll method.
		return executeStepMethod(authenticationStep -> authenticationStep.pollAuthenticationStatus(queryOnly));
	}

	/**
	 * The class literal tells the flow which step type the function must be applied to.
	 */
	private FlowResult executeStepMethod(Function<Airlock2FAAuthenticationStep, StepResult> stepMethod) {
		return flowProvider.getCurrentOrStartNew().execute(stepMethod, Airlock2FAAuthenticationStep.class);
	}
}
