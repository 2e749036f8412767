package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Converts exceptions thrown by a flow step into a {@link StepResult}.
 */
public interface StepExceptionHandler {

	/**
	 * The returned result replaces the step's own result when its step method throws.
	 */
	StepResult handleExceptionFromStep(Exception exception, FlowStep step);
}
