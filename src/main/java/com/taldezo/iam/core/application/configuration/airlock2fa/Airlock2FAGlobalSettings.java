package com.taldezo.iam.core.application.configuration.airlock2fa;

/**
 * Marker interface for Airlock 2FA global settings.
 */
public interface Airlock2FAGlobalSettings {
}
