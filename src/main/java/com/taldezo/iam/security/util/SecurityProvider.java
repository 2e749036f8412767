/*
 * Hands out one shared BouncyCastle provider instance, created lazily on the first getProvider
 * call and reused afterwards.
 */
package com.taldezo.iam.security.util;

import com.google.common.base.Suppliers;

import java.security.Provider;
import java.util.function.Supplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecurityProvider {

    /**
     * Memoization means the provider constructor runs at most once.
     */
    private static final Supplier<BouncyCastleProvider> PROVIDER = Suppliers.memoize(BouncyCastleProvider::new);

    private SecurityProvider() {
        // to prevent instantiation
    }

    public static synchronized Provider getProvider() {
        return PROVIDER.get();
    }
}
