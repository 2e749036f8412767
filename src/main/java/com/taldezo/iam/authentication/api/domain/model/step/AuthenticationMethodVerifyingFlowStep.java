/*
 * Flow step tied to one authentication method, whose initialize narrows its return to an
 * authentication result; static helpers test whether a flow step is of this type and cast it.
 */
package com.taldezo.iam.authentication.api.domain.model.step;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;

public interface AuthenticationMethodVerifyingFlowStep extends FlowStep {

	AuthenticationMethod getAuthenticationMethod();

	@Override
	AuthenticationStepResult initialize();

	static boolean isAuthMethodVerifyingFlowStep(FlowStep step) {
		return step instanceof AuthenticationMethodVerifyingFlowStep;
	}
	
	/**
	 * Call only after isAuthMethodVerifyingFlowStep returns true, since the cast throws otherwise.
	 */
	static AuthenticationMethodVerifyingFlowStep asAuthMethodVerifyingFlowStep(FlowStep step) {
		return (AuthenticationMethodVerifyingFlowStep) step;
	}
}
