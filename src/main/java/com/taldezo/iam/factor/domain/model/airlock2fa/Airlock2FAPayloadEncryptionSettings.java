package com.taldezo.iam.factor.domain.model.airlock2fa;

/**
 * It encapsulates relevant payload encryption settings.
 */
public record Airlock2FAPayloadEncryptionSettings(boolean payloadEncryptionEnabled, boolean unencryptedPayloadForHWTokens) {

    /**
     * Verifies, if a payload encrypted with HW Token is required. It also requires general Payload Encryption feature to be enabled.
     */
    public boolean requireEncryptedPayloadForHwTokens() {
        // True only for enabled=true and unencrypted=false; with encryption off, the
        // hardware-token flag is ignored.
        return payloadEncryptionEnabled && !unencryptedPayloadForHWTokens;
    }

}
