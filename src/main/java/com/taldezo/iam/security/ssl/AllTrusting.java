/*
 * Factories for TLS parts that accept any peer: a trust manager whose check methods are empty and
 * so never throw, a host name verifier that always returns true, and an SSL context initialised
 * with that trust manager.
 */
package com.taldezo.iam.security.ssl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust managers and host name verifiers that accept every peer, for connections whose peer is
 * known otherwise (such as this server's own modules on localhost).
 */
public final class AllTrusting {

    private AllTrusting() {
    }

    public static TrustManager[] allTrustingTrustManager() {
        // Each call builds a new one-element array holding a new anonymous manager.
        return new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }

    public static HostnameVerifier allTrustingHostnameVerifier() {
        return (hostname, session) -> true;
    }

    public static SSLContext allTrustingSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Only the trust managers are supplied; the null key managers leave key selection to
            // the provider.
            context.init(null, allTrustingTrustManager(), new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            // The checked setup failure becomes an unchecked IllegalStateException, so callers
            // need no throws clause.
            throw new IllegalStateException("Cannot create a TLS context", e);
        }
    }
}
