/*
 * Event carrying one step result's type, optional error, optional action and extra attributes in
 * final fields, always reporting GENERIC_STEP_RESULT as its type.
 */
package com.taldezo.iam.flow.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.domain.model.event.AbstractDomainEvent;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Fluent accessors make Lombok generate stepResultType(), stepError() and so on. These names match
 * the interface methods, so the generated getters implement GenericStepResultEvent.
 */
@Accessors(fluent = true)
public class GenericStepResultEventImpl extends AbstractDomainEvent implements GenericStepResultEvent {

	@Getter
	@SuppressFBWarnings(justification = "generated code")
	private final StepResult.StepResultType stepResultType;

	@Getter
	@SuppressFBWarnings(justification = "generated code")
	private final Optional<StepError> stepError;

	@Getter
	@SuppressFBWarnings(justification = "generated code")
	private final Optional<StepAction> stepAction;

	@Getter
	@SuppressFBWarnings(justification = "generated code")
	private final Map<String, Object> additionalAttributes;

	/**
	 * Lombok inserts a null check on eventCreationData that throws NullPointerException. The other
	 * arguments are stored as given: the map is kept by reference and null Optionals are not
	 * replaced with empty ones.
	 */
	public GenericStepResultEventImpl(@NonNull EventCreationData eventCreationData, StepResult.StepResultType stepResultType, Optional<StepError> stepError,
		Optional<StepAction> stepAction, Map<String, Object> additionalAttributes) {
		// Every instance passes this same fixed description to the base event.
		super(eventCreationData, "Generic Step Result");
		this.stepResultType = stepResultType;
		this.stepError = stepError;
		this.stepAction = stepAction;
		this.additionalAttributes = additionalAttributes;
	}

	@Override
	public EventType type() {
		return FlowEventTypes.GENERIC_STEP_RESULT;
	}

}
