/*
 * Maps each error query of Airlock2FAApprovalStep.Airlock2FAApprovalStepErrors to a fixed constant
 * of the nested Errors enum. The class has no state and a private constructor, so the public
 * constant is the only instance and every call returns the same value.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStep;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DefaultAirlock2FAApprovalStepErrors implements Airlock2FAApprovalStep.Airlock2FAApprovalStepErrors {

    /**
     * This is the only instance, shared by all callers. Because the methods depend on no fields,
     * one instance is enough.
     */
    public static final DefaultAirlock2FAApprovalStepErrors DEFAULT_AIRLOCK_2FA_APPROVAL_STEP_ERRORS = new DefaultAirlock2FAApprovalStepErrors();

    @Override
    public StepError qrCodeOtpWrong() {
        return Errors.AIRLOCK_2FA_QR_CODE_OTP_WRONG;
    }

    @Override
    public StepError deviceChoiceFailed() {
        return Errors.AIRLOCK_2FA_DEVICE_CHOICE_FAILED;
    }

    @Override
    public StepError approvalFailed() {
        return Errors.APPROVAL_FAILED;
    }

    @Override
    public StepError passcodeWrong() {
        return Errors.AIRLOCK_2FA_PASSCODE_WRONG;
    }

    /**
     * Each constant is returned by exactly one method above. Unlike the others, APPROVAL_FAILED
     * has no AIRLOCK_2FA_ prefix.
     */
    public enum Errors implements StepError {
        AIRLOCK_2FA_QR_CODE_OTP_WRONG,
        AIRLOCK_2FA_DEVICE_CHOICE_FAILED,
        APPROVAL_FAILED,
        AIRLOCK_2FA_PASSCODE_WRONG,
    }
}
