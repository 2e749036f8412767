/*
 * Declares one method that returns the list of signature verification entries for JWKS.
 */
package com.taldezo.iam.common.domain.service;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;

import java.util.List;

public interface JwksPublicKeyRegistry {

    List<SignatureVerificationInformation> getSigningCertificatesForJwks();

}
