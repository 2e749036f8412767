/*
 * Supplies the FIDO checking step with the two step actions it reports in an approval context, by
 * mapping the interface's generic action callbacks onto approval-specific enum constants.
 */
package com.taldezo.iam.flow.shared.application.configuration.fido;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class FidoApprovalStepActions implements FidoCheckingStep.FidoStepActions {

	public enum Action implements StepAction {
		FIDO_APPROVAL_CHALLENGE_RETRIEVAL_REQUIRED, FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED
	}

	/**
	 * Shared stateless instance; the private constructor makes this the only one.
	 */
	public static final FidoApprovalStepActions FIDO_APPROVAL_STEP_ACTIONS = new FidoApprovalStepActions();

	@Override
	public StepAction challengeRetrievalRequired() {
		return Action.FIDO_APPROVAL_CHALLENGE_RETRIEVAL_REQUIRED;
	}

	@Override
	public StepAction assertionResponseRequired() {
		return Action.FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED;
	}

}
