/*
 * Read view of an event raised for one step result: its result type, optional error, optional
 * action and a map of extra attributes.
 */
package com.taldezo.iam.flow.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Map;
import java.util.Optional;

public interface GenericStepResultEvent extends DomainEvent {

	StepResult.StepResultType stepResultType();

	Optional<StepError> stepError();

	Optional<StepAction> stepAction();

	Map<String, Object> additionalAttributes();
}
