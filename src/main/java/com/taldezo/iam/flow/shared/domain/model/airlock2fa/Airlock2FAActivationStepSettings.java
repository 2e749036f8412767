/*
 * Holds the activation step's configuration. Lombok's @NonNull rejects null components, including
 * a null Optional.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;

import java.time.Duration;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record Airlock2FAActivationStepSettings(
        @NonNull Duration enrollmentTimeout,
        @NonNull Boolean activationFlowBindingEnabled,
        @NonNull Boolean recoveryFlowBindingEnabled,
        @NonNull Duration flowBindingTokenValidity,
        @NonNull Boolean provideActivationCodeShortEnabled,
        @NonNull Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedQrCodeSettings) {
    /**
     * Copies every setting except flowBindingTokenValidity, which initialize passes to
     * startActivation separately.
     */
    public Airlock2FAActivationSettings activationSettings() {
        return new Airlock2FAActivationSettings(
                enrollmentTimeout,
                activationFlowBindingEnabled,
                recoveryFlowBindingEnabled,
                provideActivationCodeShortEnabled,
                shortLivedQrCodeSettings);
    }
}
