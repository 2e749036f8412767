/*
 * Contract for a step that sets a new password. setPassword takes the new value, and the nested
 * enums give the outcomes: a new password is still required, the password policy was broken, or
 * the change is not allowed.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface PasswordResetStep extends FlowStep {

	StepResult setPassword(Password newPassword);

	enum SetPasswordStepActions implements StepAction {
		NEW_PASSWORD_REQUIRED
	}

	enum SetPasswordStepErrors implements StepError {
		PASSWORD_POLICY_VIOLATED, NOT_ALLOWED
	}
}
