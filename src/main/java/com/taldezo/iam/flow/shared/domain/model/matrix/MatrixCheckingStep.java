/*
 * Contract for a step that checks matrix responses. checkResponse submits answers to the pending
 * challenge, and getCurrentChallenge returns it again.
 */
package com.taldezo.iam.flow.shared.domain.model.matrix;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.List;

/**
 * A flow step that checks matrix-based authentication.
 */
public interface MatrixCheckingStep extends AuthenticationFlowStep {

    /**
     * Step-specific errors reported when answers fail.
     */
    enum MatrixAuthStepErrors implements StepError {
        MATRIX_RESPONSE_WRONG,
        TOO_MANY_UNANSWERED_CHALLENGES
    }

    StepResult checkResponse(List<MatrixChallengeResponse> responses);

    StepResult getCurrentChallenge();
}
