package com.taldezo.iam.flow.shared.api.application.configuration.message;

/**
 * Base configuration of a Airlock 2FA message provider.
 */
public interface Airlock2FAMessageProviderConfig {
    // marker interface
}
