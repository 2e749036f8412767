package com.taldezo.iam.common.domain.model.jwt.signature;

/**
 * The signature algorithm family, defined by the kind of key necessary for a certain algorithm
 */
public enum JwsAlgorithmFamily {
    /**
     * Selects the verifier type in JwsVerifierImpl.forAlgorithm, where HMAC is rejected.
     */
    HMAC, RSA, EC
}
