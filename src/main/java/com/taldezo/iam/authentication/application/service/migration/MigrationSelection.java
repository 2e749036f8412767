/*
 * Drives a migration selection step from application code. Each of the four actions wraps the
 * matching MigrationSelectionStep method in a function and runs it in the flow from
 * FlowProvider.getCurrentOrStartNew(), then returns that FlowResult. The class keeps no state of
 * its own beyond the injected provider and enforces no order on the calls.
 */
package com.taldezo.iam.authentication.application.service.migration;

import com.taldezo.iam.authentication.domain.model.migration.MigrationSelectionStep;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class MigrationSelection {

    private final FlowProvider flowProvider;

    @Inject
    public MigrationSelection(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult retrieveOptions() {
        return executeStepMethod(MigrationSelectionStep::retrieveOptions);
    }

    /**
     * The option is captured by the lambda and reaches the step only when the flow executes the
     * function.
     */
    public FlowResult select(Option option) {
        return executeStepMethod(step -> step.select(option));
    }

    public FlowResult skip() {
        return executeStepMethod(MigrationSelectionStep::skip);
    }

    public FlowResult reject() {
        return executeStepMethod(MigrationSelectionStep::reject);
    }

    private FlowResult executeStepMethod(Function<MigrationSelectionStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, MigrationSelectionStep.class);
    }
}
