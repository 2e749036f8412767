/*
 * Ensures that any flow step which verifies an authentication method returns an
 * AuthenticationStepResult. If it does not, a FailureException is raised that names the step.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public final class AuthenticationStepResultValidator {

	private AuthenticationStepResultValidator() {
	}

	public static void enforceAuthenticationStepResultOnAuthenticationSteps(final StepResult result, final FlowStep step) {
		// A null result fails the instanceof check, so a verifying step that returns null also
		// fails. Steps that do not verify an authentication method pass with any result.
		if (AuthenticationMethodVerifyingFlowStep.isAuthMethodVerifyingFlowStep(step) && !(result instanceof AuthenticationStepResult)) {
			final String message = String.format(
				"Flow steps that implement '%s' must be modified to return step results of type '%s' in order to provide reporting information. Affected: '%s'",
				AuthenticationMethodVerifyingFlowStep.class.getName(),
				AuthenticationStepResult.class.getName(),
				step.getDescription()
			);
			throw new FailureException(message);
		}
	}

}
