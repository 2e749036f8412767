/*
 * Retrieves a mobile-only authentication challenge by handing a method reference on the
 * mobile-only step to the flow obtained from the FlowProvider and returning the flow's FlowResult.
 */
package com.taldezo.iam.authentication.application.service.airlock2fa;

import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAMobileOnlyAuthenticationStep;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Service used for mobile only authentication via a challenge.
 */
public final class Airlock2FAMobileOnlyAuthentication {
	private final FlowProvider flow;

	@Inject
	public Airlock2FAMobileOnlyAuthentication(FlowProvider flow) {
		this.flow = flow;
	}

	public FlowResult retrieveChallenge() {
		return executeStepMethod(Airlock2FAMobileOnlyAuthenticationStep::retrieveChallenge);
	}

	/**
	 * This is the single dispatch point of the class, so any further step command should also go
	 * through here. The class literal names the step type the flow must apply the function to.
	 */
	private FlowResult executeStepMethod(Function<Airlock2FAMobileOnlyAuthenticationStep, StepResult> stepMethod) {
		return flow.getCurrentOrStartNew().execute(stepMethod, Airlock2FAMobileOnlyAuthenticationStep.class);
	}
}
