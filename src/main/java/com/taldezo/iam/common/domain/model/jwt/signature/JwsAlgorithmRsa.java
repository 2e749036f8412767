/*
 * RSA PKCS#1 and PSS algorithms. Every constant reports the RSA family and uses the RSA
 * certificate and private-key filters from KeyStoreUtils, so a PS constant selects the same keys
 * as an RS one.
 */
package com.taldezo.iam.common.domain.model.jwt.signature;

import com.taldezo.iam.security.util.crypto.KeyStoreUtils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

/**
 * The RSA and PSS JWS algorithms
 */
public enum JwsAlgorithmRsa implements SignatureAlgorithm {
    RS512,
    RS384,
    RS256,
    PS512,
    PS384,
    PS256;

    @Override
    public JwsAlgorithmFamily family() {
        return JwsAlgorithmFamily.RSA;
    }

    @Override
    public Predicate<X509Certificate> getCertificateFilter() {
        return KeyStoreUtils.RSA_PUBLIC_KEY_CERTIFICATE_FILTER;
    }

    @Override
    public Predicate<PrivateKey> getPrivateKeyFilter() {
        return KeyStoreUtils.RSA_PRIVATE_KEY_FILTER;
    }
}
