package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Also a status step, so activation can be polled once the challenge is retrieved.
 */
public interface Airlock2FAActivationStep extends FlowStep, Airlock2FAActivationStatusStep {

    /**
     * Retrieves initial challenge and/or state handle from underlying Airlock 2FA factor
     * @return step result with supplied challenges. Error is returned if factor for some reason does not offer activating a device from Airlock 2FA app
     */
    StepResult retrieveActivationChallenge();

    /**
     * Shares its simple name with the status step's action enum, so qualify it when both are in
     * scope.
     */
    enum Airlock2FAActivationStepAction implements StepAction {
        AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED
    }
}
