/*
 * Maps each action query of Airlock2FAApprovalStep.Airlock2FAApprovalStepActions to a fixed
 * constant of the nested Actions enum. Every method returns the same value on every call, and the
 * class keeps no state. The private constructor means the public constant is the only instance.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStep;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DefaultAirlock2FAApprovalStepActions implements Airlock2FAApprovalStep.Airlock2FAApprovalStepActions {

    /**
     * One instance is enough because the methods return only enum constants. Callers share this
     * instance instead of creating their own.
     */
    public static final DefaultAirlock2FAApprovalStepActions DEFAULT_AIRLOCK_2FA_APPROVAL_STEP_ACTIONS = new DefaultAirlock2FAApprovalStepActions();

    @Override
    public StepAction pollingRequired() {
        return Actions.AIRLOCK_2FA_POLLING_REQUIRED;
    }

    @Override
    public StepAction qrCodeOtpRequired() {
        return Actions.AIRLOCK_2FA_QR_CODE_OTP_REQUIRED;
    }

    @Override
    public StepAction pollingOrOfflineRequired() {
        return Actions.AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED;
    }

    @Override
    public StepAction deviceChoiceRequired() {
        return Actions.AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED;
    }

    @Override
    public StepAction mobileOnlyChallengeRetrievalRequired() {
        return Actions.AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED;
    }

    @Override
    public StepAction passcodeRequired() {
        return Actions.AIRLOCK_2FA_PASSCODE_REQUIRED;
    }

    /**
     * These constants are the StepAction values the methods above return, with one constant per
     * method. They are listed in a different order than the methods, and nothing shown here relies
     * on their ordinal.
     */
    public enum Actions implements StepAction {
        AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED,
        AIRLOCK_2FA_QR_CODE_OTP_REQUIRED,
        AIRLOCK_2FA_POLLING_REQUIRED,
        AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED,
        AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED,
        AIRLOCK_2FA_PASSCODE_REQUIRED
    }
}
