package com.taldezo.iam.common.domain.model.jwt.signature;

import java.util.Collection;

/**
 * Represents a verifier for JWS tokens.
 */
public interface JwsVerifier {

    /**
     * Verifies a given JWS token.
     *
     * @param jwsToken JWS token to be verified
     * @return true when the provided token is valid, false otherwise
     */
    boolean verify(JsonWebSignatureToken jwsToken);

    /**
     * Returns the supported JWS algorithms.
     *
     * @return supported JWS algorithms
     */
    Collection<JwsAlgorithm> supportedJWSAlgorithms();

}
