package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;

/**
 * This turns a claims set into a signed token; failures surface as the checked JwtSignerException.
 */
public interface JwtSigner {

    /**
     * Signs a given JWT claims set to JSON Web Signature
     *
     * @param jwtClaimsSet the JWT claims set to sign
     * @return A signed JWT
     */
    JsonWebSignatureToken sign(JwtClaimsSet jwtClaimsSet) throws JwtSignerException;
}
