/*
 * Adds engine-side operations to Flow: the next expected step action if any, whether the flow
 * succeeded, and finalizing the current step.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import com.taldezo.iam.flow.api.domain.model.flow.Flow;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;

import java.util.Optional;

public interface InternalFlow extends Flow {
	Optional<StepAction> nextAction();

	boolean succeeded();

	void finalizeCurrentStep();
}
