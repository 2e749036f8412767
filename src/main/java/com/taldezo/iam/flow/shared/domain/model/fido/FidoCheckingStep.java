package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;

/** A step that verifies a FIDO assertion response.
 */
public interface FidoCheckingStep extends AuthenticationFlowStep {

	/**
	 * Verify a received FIDO assertion response and respond if it is valid.
	 *
	 * @param authenticatorResponse the assertion response returned by the device, not validated yet
	 * @return the result of the verification step
	 */
	AuthenticationStepResult verify(FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse);

	/** Report a failure that occurred on the client.
	 *
	 * @param maybeClientFailure the failure reported by the client
	 * @return the resulting step result
	 */
	AuthenticationStepResult reportClientFailure(FidoClientFailure maybeClientFailure);

	/**
	 * FidoCheckingStepImpl returns challengeRetrievalRequired from initialize and
	 * assertionResponseRequired once the challenge has been retrieved.
	 */
	interface FidoStepActions {
		StepAction challengeRetrievalRequired();
		StepAction assertionResponseRequired();
	}

	/**
	 * FidoStepErrorMapper maps verification failures and client-reported failures onto these
	 * errors.
	 */
	interface FidoStepErrors {
		StepError failed();
		StepError timeout();
		StepError aborted();
		StepError notAllowed();
	}

}
