/*
 * Contract for turning a step result into a published generic step result event.
 */
package com.taldezo.iam.flow.domain.model.event;

import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface GenericStepResultEventFactory {

	void publishGenericStepResultEvent(StepResult result);
}
