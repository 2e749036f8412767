package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Extends the status step, so a binding step can also poll activation results.
 */
public interface Airlock2FAActivationFlowBindingStep extends Airlock2FAActivationStatusStep {

    /**
     * Marks the activation as to be used for the current flow.
     * Flow binding might still fail if there're errors between marking the binding as used and stopping the flow processing.
     *
     * @param activationCode {@link Airlock2FAActivationCode} which activation should be binded for this flow
     * @return a step result indicating success or failure of binding
     */
    StepResult getBindingToken(Airlock2FAActivationCode activationCode);

    /**
     * Returned when the supplied activation code cannot be used for binding.
     */
    enum Airlock2FAActivationFlowBindingStepError implements StepError {
        AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_INVALID
    }

    /**
     * Tells the client that an activation code must be supplied before binding.
     */
    enum Airlock2FAActivationFlowBindingNextAction implements StepAction {
        AIRLOCK_2FA_DEVICE_ACTIVATION_CODE_REQUIRED
    }
}
