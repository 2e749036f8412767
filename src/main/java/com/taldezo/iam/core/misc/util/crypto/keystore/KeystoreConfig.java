package com.taldezo.iam.core.misc.util.crypto.keystore;

import java.security.KeyStore;

/**
 * This interface serves as abstraction for loading a {@link KeyStore} independently of configurable features.
 * This allows to seamlessly exchange a software keystore, a HSM keystore or other cryptographic keystore providers
 * while having the same, type-safe configuration across Airlock components.
 */
public interface KeystoreConfig {
    /**
     * Loads a keystore matching this config.
     *
     * @return The loaded keystore.
     */
    KeyStore loadKeystore();
}
