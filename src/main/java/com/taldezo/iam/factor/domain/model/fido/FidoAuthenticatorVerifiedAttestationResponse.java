/*
 * Holds the result of a verified FIDO registration: the typed credential ID, public key,
 * attestation object and transport names. Unlike the other responses, no component carries a null
 * check.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;

import java.util.Set;

import lombok.Builder;

@Builder
public record FidoAuthenticatorVerifiedAttestationResponse(
        FidoPublicKeyCredentialId publicKeyCredentialId,
        FidoPublicKey publicKey,
        FidoAttestationObject attestationObject,
        Set<String> transports
) {
}
