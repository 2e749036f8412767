package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Base for 2FA activation steps. Only a call with true stores polling state.
 */
public interface Airlock2FAActivationStatusStep extends FlowStep {

    /**
     * Returns the result of a current activation attempt. To initiate polling, call true to perform the side effect of polling state storage
     */
    StepResult pollActivationResult(boolean initiatePolling);

    /**
     * Tells the client that device activation is still required.
     */
    enum Airlock2FAActivationStepAction implements StepAction {
        AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED
    }

    enum Airlock2FAActivationStepErrors implements StepError {
        AIRLOCK_2FA_DEVICE_ACTIVATION_FAILED
    }
}
