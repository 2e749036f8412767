/*
 * Exposes a list of signature verification information, with DefaultJWKSSettings as the
 * implementation in this package.
 */
package com.taldezo.iam.oauth2.domain.model.jwks;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;

import java.util.List;

public interface JWKSSettings {

    List<SignatureVerificationInformation> signatureVerificationInformations();

}
