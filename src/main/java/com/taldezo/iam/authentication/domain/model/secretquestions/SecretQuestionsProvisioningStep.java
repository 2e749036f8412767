package com.taldezo.iam.authentication.domain.model.secretquestions;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Step to provision a set of secret questions for a new user.
 */
public interface SecretQuestionsProvisioningStep extends FlowStep {

	StepResult retrieve();

	/**
	 * All answers arrive as one batch; SecretQuestionsProvision never holds a null list.
	 */
	StepResult provision(SecretQuestionsProvision provision);

	enum SecretQuestionsStepAction implements StepAction {
		SECRET_QUESTIONS_PROVISIONING_REQUIRED
	}

}
