/*
 * Marks flow steps that verify an authentication method, supplies their general failure codes, and
 * offers static helpers that test whether a plain flow step is of this type and cast it.
 */
package com.taldezo.iam.authentication.api.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;

/**
 * Flow step participating in authentication.
 *
 */
public interface AuthenticationFlowStep extends AuthenticationMethodVerifyingFlowStep, FlowStep {
	
	
	enum GeneralAuthenticationStepError implements StepError {
		AUTHENTICATION_FAILED,
		NO_VALID_TOKEN,
		AUTH_METHOD_INACTIVE
	}
	
	static boolean isAuthFlowStep(FlowStep step) {
		return step instanceof AuthenticationFlowStep;
	}
	
	/**
	 * This is an unchecked cast that throws ClassCastException for other steps, so test with
	 * isAuthFlowStep first.
	 */
	static AuthenticationFlowStep asAuthFlowStep(FlowStep step) {
		return (AuthenticationFlowStep) step;
	}
}
