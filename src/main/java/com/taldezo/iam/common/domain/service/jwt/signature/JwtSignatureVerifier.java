/*
 * Checks whether a signed JWT's signature is valid.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;

public interface JwtSignatureVerifier {

    boolean isSignatureValid(JsonWebSignatureToken jwtToken) throws JwtSignatureVerifierException;
}
