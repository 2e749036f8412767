/*
 * Flow steps that establish a user identity. The default success result carries the identity as
 * internal result data, and a static helper tests whether a flow step is of this type.
 */
package com.taldezo.iam.authentication.api.domain.model.step;

import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Authentication flow step 
 *
 */
public interface IdentityProvidingFlowStep extends FlowStep {

	/**
	 * Implemented in support of {@link StepResult}
	 */
	enum IdentityProvidingStepErrors implements StepError {
		CONCURRENT_ACCESS
	}
	
	static boolean isIdentityProvidingStep(FlowStep step) {
		return step instanceof IdentityProvidingFlowStep;
	}

	/**
	 * Builds through stepResultFactory, so the factor info and result details come from that
	 * factory's success builder.
	 */
	default StepResult userIdentifiedSuccessResult(UserIdentity userIdentity) {
		return stepResultFactory().success()
				.internalResultData(new UserIdentificationResultData(userIdentity))
				.build();
	}
}
