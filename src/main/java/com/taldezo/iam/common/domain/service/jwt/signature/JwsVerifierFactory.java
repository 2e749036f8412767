/*
 * Builds a signature verifier for a given JWS token, or returns an empty Optional when it does not
 * create one.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifier;

import java.util.Optional;

@FunctionalInterface
public interface JwsVerifierFactory {

    Optional<JwsVerifier> create(JsonWebSignatureToken jwsToken);

}
