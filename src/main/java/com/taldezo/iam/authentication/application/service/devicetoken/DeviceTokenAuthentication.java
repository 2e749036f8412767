package com.taldezo.iam.authentication.application.service.devicetoken;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Facade giving access to the DeviceToken challenge/verify exchange. The actual execution of the commands is done by a
 * {@link DeviceTokenVerificationStep} from the {@link FlowProvider current flow}.
 */
public final class DeviceTokenAuthentication {

	private final FlowProvider flowProvider;

	@Inject
	public DeviceTokenAuthentication(FlowProvider flowProvider) {
		this.flowProvider = flowProvider;
	}

	/**
	 * Second half of the exchange: the response JWT is passed to the step as a raw string.
	 */
	public FlowResult checkJwt(String responseJwt) {
		return executeStepMethod(authenticationStep -> authenticationStep.checkResponseJwt(responseJwt));
	}

	/**
	 * First half of the exchange: asks the step for a challenge for the given device id.
	 */
	public FlowResult getChallenge(String deviceId) {
		return executeStepMethod(authenticationStep -> authenticationStep.getChallenge(deviceId));
	}

	private FlowResult executeStepMethod(Function<DeviceTokenVerificationStep, StepResult> stepMethod) {
		// The flow is looked up on each call, so the challenge and the check reach the same step
		// only if the same flow is still current.
		return flowProvider.getCurrentOrStartNew().execute(stepMethod, DeviceTokenVerificationStep.class);
	}
}
