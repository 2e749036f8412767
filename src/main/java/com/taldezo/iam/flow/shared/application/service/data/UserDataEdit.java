/*
 * Forwards user data edit calls to the UserDataEditStep of the current flow. The calls read the
 * edit info, submit changed data, validate, and validate and continue. Each method builds a
 * function on the step and passes it to executeStepMethod.
 */
package com.taldezo.iam.flow.shared.application.service.data;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.step.data.UserDataEditStep;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.function.Function;

/**
 * Application service that forwards user data edit calls to the flow's UserDataEditStep.
 */
public final class UserDataEdit {

    private final FlowProvider flowProvider;

    @Inject
    public UserDataEdit(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult retrieveEditInfo() {
        return executeStepMethod(UserDataEditStep::retrieveEditInfo);
    }

    /**
     * The map is passed through unchanged. Its keys and value types are not checked in this class.
     */
    public FlowResult editData(Map<String, Object> data) {
        return executeStepMethod(step -> step.editData(data));
    }

    /**
     * This differs from validateAndContinue only in which step method it calls.
     */
    public FlowResult validate() {
        return executeStepMethod(UserDataEditStep::validate);
    }

    public FlowResult validateAndContinue() {
        return executeStepMethod(UserDataEditStep::validateAndContinue);
    }

    private FlowResult executeStepMethod(Function<UserDataEditStep, StepResult> stepMethod) {
        // This gets the current or a new flow and runs the function for UserDataEditStep.
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, UserDataEditStep.class);
    }
}
