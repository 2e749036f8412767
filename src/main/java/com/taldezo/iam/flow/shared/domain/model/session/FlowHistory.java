package com.taldezo.iam.flow.shared.domain.model.session;

/**
 * Implementations consider results of earlier flows as well as those of the current flow.
 */
public interface FlowHistory {

	/**
	 * Checks if current step is first interactive step. Considers all step results,
	 * including results from previous flows.
	 * 
	 * @return <code>true</code> if current step is first interactive step, otherwise
	 *         <code>false</code>.
	 */
	boolean isCurrentStepFirstInteractiveStep();

}
