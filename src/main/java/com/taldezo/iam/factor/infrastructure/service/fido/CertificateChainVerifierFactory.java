/*
 * Builds a `CertificateChainVerifier` from a `KeyStore` used as a trust store. Every alias is read
 * and every X.509 certificate found is collected into an unmodifiable set. That set is passed on
 * with the time provider and the chain length limit. Checked `KeyStoreException`s are rethrown as
 * `IllegalStateException`.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.factor.domain.model.fido.CertificateChainVerifier;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.stream.Collectors;

public final class CertificateChainVerifierFactory {

    private CertificateChainVerifierFactory() {
        // Throwing here makes any instantiation fail, including a reflective one; the class offers
        // only static methods.
        throw new AssertionError("factory");
    }

    public static CertificateChainVerifier certificateChainVerifier(final KeyStore trustStore,
                                                                    final TimeProvider timeProvider,
                                                                    final int maximumCertificateChainLength) {
        return CertificateChainVerifierImpl.certificateChainVerifier(allX509Certificates(trustStore), timeProvider,
                maximumCertificateChainLength);
    }

    private static Set<X509Certificate> allX509Certificates(KeyStore trustStore) {
        return Collections.list(aliases(trustStore)).stream()
                .map(alias -> getCertificate(trustStore, alias))
                .filter(X509Certificate.class::isInstance)
                .map(X509Certificate.class::cast)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static Enumeration<String> aliases(KeyStore trustStore) {
        try {
            return trustStore.aliases();
        } catch (KeyStoreException ex) {
            // `KeyStore` throws this when the store has not been loaded, so an unloaded trust
            // store fails verifier creation immediately.
            throw new IllegalStateException(ex);
        }
    }

    private static Certificate getCertificate(KeyStore trustStore, String alias) {
        try {
            return trustStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
