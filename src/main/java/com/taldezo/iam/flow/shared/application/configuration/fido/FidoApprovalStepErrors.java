/*
 * Maps the FIDO checking step's generic failure callbacks to approval-specific error constants, so
 * a failed approval reports errors named for the approval context; one shared instance serves all
 * callers.
 */
package com.taldezo.iam.flow.shared.application.configuration.fido;

import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class FidoApprovalStepErrors implements FidoCheckingStep.FidoStepErrors {

	enum Error implements StepError {
		FIDO_APPROVAL_FAILED, 
		FIDO_APPROVAL_TIMEOUT,
		FIDO_APPROVAL_ABORTED, 
		FIDO_APPROVAL_NOT_ALLOWED, 
		FIDO_WEB_AUTHN_NOT_AVAILABLE
	}

	/**
	 * Stateless singleton; each method returns a fixed enum constant, so callers can compare
	 * results by identity.
	 */
	public static final FidoApprovalStepErrors FIDO_APPROVAL_STEP_ERRORS = new FidoApprovalStepErrors();

	@Override
	public StepError failed() {
		return Error.FIDO_APPROVAL_FAILED;
	}

	@Override
	public StepError timeout() {
		return Error.FIDO_APPROVAL_TIMEOUT;
	}

	@Override
	public StepError aborted() {
		return Error.FIDO_APPROVAL_ABORTED;
	}

	@Override
	public StepError notAllowed() {
		return Error.FIDO_APPROVAL_NOT_ALLOWED;
	}

}
