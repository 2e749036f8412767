package com.taldezo.iam.airlock2fa.api.application.configuration;

/**
 * Marker type shared by every config of a provider of Airlock 2FA device ids.
 */
public interface Airlock2FADeviceIdsProviderConfig {

}
