package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FARegisteredDevice;

import java.util.Optional;

/**
 * Decides whether initialize may succeed at once, reusing a registered device, without starting a
 * new activation session.
 */
public interface Airlock2FAActivationStepSkipCheck {
    /**
     * Check if activation of a new device should be skipped.
     *
     * @return An {@link Optional#empty()} if the activation should not be skipped. If it should be
     *     skipped, the returned value should contain the account ID and device ID of the current
     *     device that should skip the activation
     */
    Optional<Airlock2FARegisteredDevice> shouldSkipActivation();
}
