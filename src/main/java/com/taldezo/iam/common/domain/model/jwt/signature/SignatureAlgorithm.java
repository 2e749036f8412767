package com.taldezo.iam.common.domain.model.jwt.signature;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

/**
 * Represents algorithms employed for the generation of signature in cryptographic JWS computations.
 */
public interface SignatureAlgorithm extends JwsAlgorithm {

    /**
     * @return a predicate which selects compatible certificates from a keystore
     */
    Predicate<X509Certificate> getCertificateFilter();

    /**
     * @return a predicate which selects compatible private keys from a keystore
     */
    Predicate<PrivateKey> getPrivateKeyFilter();

}
