/*
 * Pairs the scheme still accepted for reading with the one used for new writes.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

public record MigratingStateEncryptionSettings(StateEncryption previousEncryption,
                                               StateEncryption newEncryption) {
}
