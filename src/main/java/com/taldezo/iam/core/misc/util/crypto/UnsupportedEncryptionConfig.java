/*
 * A string cipher whose encrypt and decrypt calls each throw at once and never touch their
 * arguments. It only satisfies the cipher interface, so a configuration can be loaded while any
 * real use of sensitive data fails at runtime.
 */
package com.taldezo.iam.core.misc.util.crypto;

import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.StringCipher;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A plugin that throws on all requests to encrypt or decrypt. It is only meant to be used for migrating
 * configurations with invalid encryption configurations.
 */
@Plugin(displayName = "Unsupported Encryption (to be replaced)",
        description = "Placeholder plugin for a missing encryption configuration. "
                + "Any operation at runtime that attempts to encrypt or decrypt sensitive data will fail. "
                + "<b>Do not use this plugin in a new configuration.</b>")
@DeprecatedPlugin(description = "This plugin has to be replaced with an actual encryption plugin. It only exists as "
        + "a result of configuration migrations.", useInstead = PasswordBasedEncryption.class)
@PluginLicenseRestriction(moduleAffiliation = "TechClients")
@NoArgsConstructor
@Builder
public class UnsupportedEncryptionConfig implements StringCipher {
    @Override
    public String encrypt(String content, String salt) throws EncryptionException {
        // The call fails whatever the content or salt is, including null or blank content, which
        // the real ciphers would pass through unchanged.
        throw new EncryptionException("Operation not supported");
    }

    @Override
    public String decrypt(String encrypted, String salt) throws DecryptionException {
        // The call always fails with DecryptionException, so values encrypted earlier cannot be
        // read back through this plugin.
        throw new DecryptionException("Operation not supported");
    }
}
