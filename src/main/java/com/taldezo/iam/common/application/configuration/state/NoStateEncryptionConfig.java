/*
 * Selects plaintext state storage and carries no properties; MigratingStateEncryptionConfig
 * refuses it as the new encryption by comparing class names.
 */
package com.taldezo.iam.common.application.configuration.state;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * With no fields, both the builder and the public no-args constructor yield an empty instance.
 */
@Plugin(
        description =
                "Plugin to disable state encryption and store state information in plaintext. "
                        + "<p><b>CAUTION</b>: As IAM state contains sensitive information, storing unencrypted"
                        + " state is <em>not recommended in production setups!</em></p>",
        displayName = "No State Encryption")
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class NoStateEncryptionConfig implements StateEncryptionConfig {}
