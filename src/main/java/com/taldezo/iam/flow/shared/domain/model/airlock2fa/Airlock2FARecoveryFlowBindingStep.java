package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.List;

/**
 * startRecovery begins the recovery for one of the acceptable devices. pollRecoveryResult is then
 * called to learn whether it was approved or denied.
 */
public interface Airlock2FARecoveryFlowBindingStep extends FlowStep {

    /**
     * Starts the recovery for one of the given recovery devices.
     *
     * @return a {@link StepResult}
     */
    StepResult startRecovery(List<Airlock2FADeviceId> acceptableRecoveryDeviceIds);

    /**
     * Polls for the result of the recovery approval or denial.
     *
     * @return {@link StepResult}
     */
    StepResult pollRecoveryResult();

    enum Airlock2FARecoveryFlowBindingStepError implements StepError {
        AIRLOCK_2FA_RECOVERY_DEVICES_INVALID
    }

    /**
     * These are actions the step can report in its result, separate from its single error.
     */
    enum Airlock2FARecoveryFlowBindingStepAction implements StepAction {
        AIRLOCK_2FA_RECOVERY_DEVICES_REQUIRED,
        AIRLOCK_2FA_RECOVERY_REQUIRED
    }
}
