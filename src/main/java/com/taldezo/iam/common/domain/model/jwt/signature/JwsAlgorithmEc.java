/*
 * EC signature algorithms. Every constant reports the EC family and returns the same EC
 * certificate and private-key filters from KeyStoreUtils, so keystore lookups select the same
 * material whichever constant is used.
 */
package com.taldezo.iam.common.domain.model.jwt.signature;

import com.taldezo.iam.security.util.crypto.KeyStoreUtils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

/**
 * JWS algorithms matching with {@link com.nimbusds.jose.JWSAlgorithm.Family#EC}
 */
public enum JwsAlgorithmEc implements SignatureAlgorithm  {
    ES512,
    ES384,
    ES256,
    ES256K;

    @Override
    public JwsAlgorithmFamily family() {
        return JwsAlgorithmFamily.EC;
    }

    @Override
    public Predicate<X509Certificate> getCertificateFilter() {
        return KeyStoreUtils.EC_PUBLIC_KEY_CERTIFICATE_FILTER;
    }

    @Override
    public Predicate<PrivateKey> getPrivateKeyFilter() {
        return KeyStoreUtils.EC_PRIVATE_KEY_FILTER;
    }
}
