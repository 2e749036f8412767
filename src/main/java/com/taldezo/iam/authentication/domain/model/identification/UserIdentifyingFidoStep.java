/*
 * Declares a step that combines user identification, identity providing and FIDO checking, with
 * one action asking for a username or FIDO and an enum naming which of the two paths is active.
 */
package com.taldezo.iam.authentication.domain.model.identification;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;

public interface UserIdentifyingFidoStep extends UserIdentifyingStep, IdentityProvidingFlowStep, FidoCheckingStep {
	enum UserIdentifyingFidoStepAction implements StepAction {
		USERNAME_OR_FIDO_REQUIRED
	}

	enum ActiveFidoUserIdentifyingStepResult {
		USERNAME, FIDO
	}
}
