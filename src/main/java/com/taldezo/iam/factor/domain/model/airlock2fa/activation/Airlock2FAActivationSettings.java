/*
 * Holds the settings for activation: the enrollment timeout, flags for flow binding and the short
 * activation code, and optional short-lived QR code settings.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;

import java.time.Duration;
import java.util.Optional;

import lombok.Builder;

/**
 * The builder leaves an unset Optional field as null, not as Optional.empty(). toBuilder copies an
 * existing instance so that single settings can be changed.
 */
@Builder(toBuilder = true)
public record Airlock2FAActivationSettings(Duration enrollmentTimeout, boolean activationFlowBindingEnabled,
                                           boolean recoveryFlowBindingEnabled, boolean provideActivationCodeShortEnabled,
                                           Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedQrCodeSettings)
{
}
