package com.taldezo.iam.authentication.api.domain.model.step;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;

import java.util.Map;

/**
 * Step responsible for user identification in authentication flows.
 *
 */
public interface UserIdentifyingStep extends IdentityProvidingFlowStep {

	/**
	 * Implemented in support of {@link StepResult}
	 */
	enum UserIdentifyingStepError implements StepError {
		USER_NOT_FOUND
	}

	/**
	 * Possible {@link StepResult} actions of this step.
	 */
	enum UserIdentifyingStepAction implements StepAction {
		USERNAME_REQUIRED,
		USER_DATA_REQUIRED
	}

	/**
	 * Defaults to USERNAME_REQUIRED; steps that expect user data must override this.
	 */
	default StepAction stepAction() {return UserIdentifyingStepAction.USERNAME_REQUIRED;}

	StepResult identifyUser(String username);

	/**
	 * The default rejects identification by user data and ignores the parameters. It asks for a
	 * retry with USERNAME_REQUIRED and marks the username field as required, so the client is
	 * pointed back to a username.
	 */
	default StepResult identifyUserByUserData(Map<String, String> loginUserParameters) {
		return stepResultFactory().failRetry(
				GenericStepError.VALIDATION_FAILED,
				UserIdentifyingStepAction.USERNAME_REQUIRED)
			// add validation stepResultData that hints at a validation error in the "username" field.
			.resultData(new ValidationStepResultData(ValidationResult
					.invalid(ValidatorError.validatorError("username", GenericError.REQUIRED)))
			).build();
	}
}
