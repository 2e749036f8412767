package com.taldezo.iam.flow.shared.api.application.configuration.message;

/**
 * Base configuration of an email message provider.
 */
public interface EmailMessageProviderConfig {
    // marker interface
}
