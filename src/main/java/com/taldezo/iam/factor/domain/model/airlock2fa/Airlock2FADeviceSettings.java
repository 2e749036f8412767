/*
 * Bundles a device's factor priority, cooldown settings and payload encryption settings into one
 * immutable record.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

public record Airlock2FADeviceSettings(
        Airlock2FAFactorPriority factorPriority,
        Airlock2FACooldownSettings cooldownSettings,
        Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
}
