/*
 * Abstracts the signing choice for JWT access tokens: an implementation supplies an optional
 * signer and optional verification information, both empty when unsigned.
 */
package com.taldezo.iam.oauth2.application.configuration.token;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.service.jwt.signature.PrivateKeyJwtSigner;

import java.util.Optional;

public interface JwtAccessTokenSignature {

    Optional<PrivateKeyJwtSigner> getOptionalSigner();

    Optional<SignatureVerificationInformation> getOptionalSignatureVerificationInformation();
}
