package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Flow step for Cronto authentication. Every operation answers with a StepResult. In the mapper,
 * CRONTO_OTP_REQUIRED comes with the challenge attribute, and CRONTO_DEVICE_CHOICE_REQUIRED comes
 * with the device choice list. CRONTO_DEVICE_CHOICE_FAILED is a retryable error that offers the
 * same choices again.
 */
public interface CrontoCheckingStep extends AuthenticationFlowStep {

	/** Validate the provided OTP code. */
	StepResult checkOtp(CrontoOtp cryptogramOtp);

	/** Fetch the current Cronto challenge. */
	StepResult retrieveChallenge();

	/** Poll the state of the online validation. */
	StepResult pollOnlineValidation(boolean queryOnly);

	/** Switch to offline (OTP) authentication. */
	StepResult selectOfflineAuthentication();

	/** Request the list of available push-device choices. */
	StepResult getPushDeviceChoices();

	/** Select a push device to authenticate with. */
	StepResult selectPushDevice(String deviceId);

	/** Enumeration of all possible step actions. */
	enum CrontoAuthStepActions implements StepAction {
		/**
		 * OTP-code will suffice to go on authenticating.
		 */
		CRONTO_OTP_REQUIRED,
		/**
		 * Device choice will suffice to go on authenticating.
		 */
		CRONTO_DEVICE_CHOICE_REQUIRED;
	}

	/** Enumeration all possible step errors. */
	enum CrontoAuthStepErrors implements StepError {
		/**
		 * Wrong Cronto response.
		 */
		CRONTO_OTP_WRONG,

		/**
		 * An invalid choice was made.
		 */
		CRONTO_DEVICE_CHOICE_FAILED,

		/**
		 * The user has cancelled the authentication flow.
		 */
		CANCELLED_BY_USER;
	}

}
