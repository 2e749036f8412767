/*
 * Turns each Airlock 2FA user-factor command into a function on
 * Airlock2FAUserFactorAuthenticationStep and runs it through the flow obtained from the
 * FlowProvider. Commands that take input capture it in a lambda, while those without input pass a
 * method reference. Every public method routes through executeStepMethod, so all of them act on
 * the same step type and return the flow's FlowResult.
 */
package com.taldezo.iam.authentication.application.service.airlock2fa;

import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Delegates the orchestration of Airlock 2FA authentication commands to the authentication flow to which this service belongs.
 */
public class Airlock2FAUserFactorAuthentication {

	private final FlowProvider flow;

	@Inject
	public Airlock2FAUserFactorAuthentication(FlowProvider flow) {
		this.flow = flow;
	}

	public FlowResult checkPasscode(Airlock2FAPasscode passcode) {
		// The passcode is captured in the lambda, so the value the caller supplied is what the
		// step receives.
		return executeStepMethod(authenticationStep -> authenticationStep.checkPasscode(passcode));
	}

	public FlowResult retrieveZeroTouchInformation() {
		return executeStepMethod(Airlock2FAUserFactorAuthenticationStep::retrieveZeroTouchInformation);
	}

	public FlowResult switchToOffline() {
		return executeStepMethod(Airlock2FAUserFactorAuthenticationStep::switchToOffline);
	}

	public FlowResult listDevices() {
		return executeStepMethod(Airlock2FAUserFactorAuthenticationStep::listDevices);
	}

	public FlowResult retrieveOfflineQrCodeChallenge() {
		return executeStepMethod(Airlock2FAUserFactorAuthenticationStep::retrieveOfflineQrCodeChallenge);
	}

	public FlowResult checkOfflineQrCodeOtp(Airlock2FAOtp otp) {
		// The OTP checked here is handed to the step together with the command; how the offline QR
		// code challenge is matched is left to the step.
		return executeStepMethod(authenticationStep -> authenticationStep.checkOfflineQrCodeOtp(otp));
	}

	/**
	 * A new user-factor command only needs a function on the step; the lookup of the flow and of
	 * the step type stays here.
	 */
	private FlowResult executeStepMethod(Function<Airlock2FAUserFactorAuthenticationStep, StepResult> stepMethod) {
		return flow.getCurrentOrStartNew().execute(stepMethod, Airlock2FAUserFactorAuthenticationStep.class);
	}
}
