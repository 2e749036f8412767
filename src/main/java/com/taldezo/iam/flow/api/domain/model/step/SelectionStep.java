package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.selection.Option;

/**
 * Steps which allow to continue execution on a different sub flow
 * (e.g. for multi-tenancy scenarios).
 */
public interface SelectionStep extends FlowStep {
    /**
     * Provide a list of options to choose from
     *
     * @return StepResult with type {@link StepResult.StepResultType#STAY} and action
     * {@link SelectionStepActions#SELECTION_REQUIRED}
     * {@link Option} in {@link StepResultData} object
     * of type List
     */
    StepResult getOptions();

    /**
     * Actual option selection implementation
     *
     * @return StepResult with {@link StepResult.StepResultType#SUBFLOW_SELECTED}
     */
    StepResult select(Option option);

    /**
     * Enum.name() satisfies StepAction.name(), so the constant name is the action's name.
     */
    enum SelectionStepActions implements StepAction {
        SELECTION_REQUIRED
    }

    /**
     * Enum.name() satisfies StepError.name(), so SELECTION_FAILED is the error's name.
     */
    enum SelectionError implements StepError {
        SELECTION_FAILED
    }
}
