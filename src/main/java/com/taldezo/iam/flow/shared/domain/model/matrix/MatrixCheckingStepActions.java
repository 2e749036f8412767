package com.taldezo.iam.flow.shared.domain.model.matrix;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;

/**
 * The step is waiting for responses to the challenge carried in the result.
 */
public enum MatrixCheckingStepActions implements StepAction {
    /**
     * The step's authenticator needs matrix challenge responses as next action.
     */
    MATRIX_RESPONSE_REQUIRED
}
