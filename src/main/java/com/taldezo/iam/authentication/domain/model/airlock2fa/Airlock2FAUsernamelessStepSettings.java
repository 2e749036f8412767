/*
 * Configures the usernameless QR code step. In this code, maxRenewals caps renewals in the
 * session's isRenewalDue, where the first code does not count.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.time.Duration;
import java.util.Optional;

public record Airlock2FAUsernamelessStepSettings(int maxRenewals, Duration qrCodeValidity,
												 Optional<StepId> timeoutGoto,
												 Airlock2FADeviceSettings deviceSettings) {

}
