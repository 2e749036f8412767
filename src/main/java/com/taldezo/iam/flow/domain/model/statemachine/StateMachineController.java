/*
 * Callbacks handed, along with the step configs, to the StateMachineFactory that builds a flow's
 * state machine. They fall into four groups: pre-processing a step before it runs, post-processing
 * its result, per-step event handlers, and exits for when the whole flow succeeds or fails.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionChecker;

public interface StateMachineController {

	// PRE-PROCESSING
	StepResult preProcessFirstStep(FlowStep step, FlowStepConfig stepConfig,
			FlowStepConditionChecker flowStepConditionChecker);

	/**
	 * The first step has its own entry point, separate from the one for later steps; both receive
	 * a condition checker and return a StepResult.
	 */
	StepResult preProcessStep(FlowStep step, FlowStepConfig stepConfig,
			FlowStepConditionChecker flowStepConditionChecker);

	// POST-PROCESSING
	StepResult postProcessStepResult(StepResult result, FlowStep step, FlowStepConfig stepConfig);

	// EVENTS
	void handleStepSucceeded(FlowStep step, StepResult result);

	void handleStepSkipped(FlowStep step, StepResult result);

	void handleStepStay(FlowStep step, StepResult result);

	void handleStepFailedRetry(FlowStep step, StepResult result);

	void handleStepFailed(FlowStep step, StepResult result);

	/**
	 * These transition handlers also receive the step being moved to: a selected subflow, a goto
	 * target, or the target of a failure goto.
	 */
	void handleSubflowSelected(FlowStep step, StepResult stepResult, FlowStep subflow);

	void handleGoto(FlowStep step, StepResult stepResult, FlowStep targetStep);

	void handleFailGoto(FlowStep step, StepResult stepResult, FlowStep targetStep);

	// EXITS
	void handleFlowSucceeded(FlowStep step, StepResult stepResult);

	void handleFlowFailed(FlowStep step, StepResult stepResult);
}
