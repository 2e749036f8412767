package com.taldezo.iam.flow.domain.model.selection.step;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.SelectionStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;

import java.util.function.Function;

/**
 * Provides interactive selection related methods to involved parties.
 */
@AllArgsConstructor(onConstructor_ = @Inject)
public final class InteractiveSelection {

	private final FlowProvider flowProvider;

	/**
	 * Get the available selection options for the next select step, according to the currently used flow
	 *
	 * @return FlowResult
	 */
	public FlowResult getOptions() {
		return executeStepMethod(SelectionStep::getOptions);
	}

	/**
	 * Execute a select option action of the next select step, according to the currently used flow
	 *
	 * @param selectedOption option to be selected
	 * @return FlowResult
	 */
	public FlowResult select(Option selectedOption) {
		// The option is captured in the lambda and only reaches the step when the flow applies the
		// function.
		return executeStepMethod(step -> step.select(selectedOption));
	}

	/**
	 * The flow is fetched on every call rather than held, so getOptions and select each act on
	 * whatever flow getCurrentOrStartNew returns at that moment.
	 */
	private FlowResult executeStepMethod(Function<SelectionStep, StepResult> stepMethod) {
		return flowProvider.getCurrentOrStartNew().execute(stepMethod, SelectionStep.class);
	}

}
