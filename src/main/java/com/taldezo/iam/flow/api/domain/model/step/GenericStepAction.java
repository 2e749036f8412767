package com.taldezo.iam.flow.api.domain.model.step;

/**
 * Generic actions for FlowStep.
 *
 * See {@link StepResult#hasType}: This action can be combined with the step's result type STAY, in case the step needs
 * to execute an internal action before returning a STAY result, e.g. requesting a new password.
 */
public enum GenericStepAction implements StepAction {

    /**
     * STAY step result with this action to navigate the user to a new page where more steps are currently
     * rendered.
     */
    NAVIGATION_REQUIRED
}
