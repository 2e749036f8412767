/*
 * Step errors shared by Airlock 2FA steps about device choice, missing devices and all devices in
 * cooldown.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.flow.api.domain.model.step.StepError;

public enum CommonAirlock2FAStepErrors implements StepError {
    AIRLOCK_2FA_DEVICE_NOT_APPLICABLE,
    AIRLOCK_2FA_DEVICE_CHOICE_FAILED,
    AIRLOCK_2FA_DEVICE_NOT_FOUND,
    ALL_DEVICES_IN_COOLDOWN
}
