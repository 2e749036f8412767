/*
 * HMAC algorithms of the HMAC family. Unlike the RSA and EC enums, they supply no keystore
 * filters.
 */
package com.taldezo.iam.common.domain.model.jwt.signature;

/**
 * The HMAC algorithms
 */
public enum JwsAlgorithmHmac implements HmacAlgorithm {
    HS512,
    HS384,
    HS256;

    @Override
    public JwsAlgorithmFamily family() {
        return JwsAlgorithmFamily.HMAC;
    }

}
