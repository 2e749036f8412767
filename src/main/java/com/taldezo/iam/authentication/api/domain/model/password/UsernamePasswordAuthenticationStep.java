package com.taldezo.iam.authentication.api.domain.model.password;

import com.taldezo.iam.authentication.api.application.configuration.password.UsernamePasswordAuthStepConfig;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;

/**
 * Both a flow step and an identity-providing step; checkPassword returns the identity on success.
 */
@LogicForConfig(UsernamePasswordAuthStepConfig.class)
public interface UsernamePasswordAuthenticationStep extends AuthenticationFlowStep, IdentityProvidingFlowStep {

	/**
	 * Check if the provided username and password are correct.
	 *
	 * @param username the provided username
	 * @param password the provided password
	 * @return the result containing the user identity if the username and password are correct,
	 * or one of the {@link UsernamePasswordStepErrors} otherwise
	 */
	AuthenticationStepResult checkPassword(String username, Password password);

	/**
	 * Action the step asks for while the credentials are still missing.
	 */
	enum UsernamePasswordStepActions implements StepAction {
		// To provide the missing username and password
		PASSWORD_REQUIRED
	}

	/**
	 * One error covers both a wrong username and a wrong password, so the result never tells which
	 * was wrong.
	 */
	enum UsernamePasswordStepErrors implements StepError {
		// Wrong username or password
		USERNAME_PASSWORD_WRONG
	}
}
