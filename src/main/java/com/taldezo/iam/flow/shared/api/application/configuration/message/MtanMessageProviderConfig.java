package com.taldezo.iam.flow.shared.api.application.configuration.message;

/**
 * Base configuration of a mTAN message provider.
 */
public interface MtanMessageProviderConfig {
    // marker interface
}
