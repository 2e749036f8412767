/*
 * Supplies a cipher built from the configured secret key and exposes it from a private Guice
 * module tied to its config class by ModuleForConfig.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.state.Aes128GcmStateEncryptionConfig;
import com.taldezo.iam.security.util.crypto.Aes128GcmCipher;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Provides an authenticated encryption cipher (AES128 GCM) using the configured secret key.
 */
@ModuleForConfig(Aes128GcmStateEncryptionConfig.class)
public final class Aes128GcmStateEncryptionModule extends PrivateModule {
    @Provides
    @Exposed
    Aes128GcmCipher provideCipher(Aes128GcmStateEncryptionConfig config) {
        // The provider method is unscoped, so Guice builds a new cipher for each injection.
        return new Aes128GcmCipher(config.getSecretKey());
    }

    @Override
    protected void configure() {
        // nothing to configure
    }
}
