/*
 * Exposes a matrix challenge: one operation fetches the current challenge and the other submits a
 * list of challenge responses for checking. Both go through executeStepMethod, which runs the
 * given function against the MatrixCheckingStep of the flow from FlowProvider.getCurrentOrStartNew
 * and returns that flow's result.
 */
package com.taldezo.iam.flow.shared.application.service.matrix;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixChallengeResponse;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixCheckingStep;

import jakarta.inject.Inject;

import java.util.List;
import java.util.function.Function;

public final class MatrixCheck {

    private final FlowProvider flowProvider;

    @Inject
    public MatrixCheck(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult checkChallengeResponse(final List<MatrixChallengeResponse> response) {
        return executeStepMethod(step -> step.checkResponse(response));
    }

    public FlowResult getCurrentChallenge() {
        return executeStepMethod(MatrixCheckingStep::getCurrentChallenge);
    }

    /**
     * Single funnel, so both operations use the same flow lookup and step class.
     */
    private FlowResult executeStepMethod(Function<MatrixCheckingStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, MatrixCheckingStep.class);
    }

}
