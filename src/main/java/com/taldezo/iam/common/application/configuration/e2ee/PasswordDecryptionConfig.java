/*
 * Marker type shared by the password-decryption configurations.
 */
package com.taldezo.iam.common.application.configuration.e2ee;

public interface PasswordDecryptionConfig {
}
