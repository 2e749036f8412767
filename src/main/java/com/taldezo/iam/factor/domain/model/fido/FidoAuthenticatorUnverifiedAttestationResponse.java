/*
 * Carries a FIDO registration response before it is verified: credential ID, client data,
 * attestation object and transports. Lombok null checks reject a null for any of them.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;

import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record FidoAuthenticatorUnverifiedAttestationResponse(
        @NonNull String publicKeyCredentialId,
        @NonNull String clientDataJson,
        @NonNull String attestationObject,
        @NonNull Set<String> transports
) {
    /**
     * Uses the same placeholder fallback as the assertion response when the ID is not valid
     * Base64URL.
     */
    public String truncatedPublicKeyCredentialId() {
        return ByteSequence
                .fromBase64Url(publicKeyCredentialId)
                .map(ByteSequence::base64UrlTruncated)
                .orElse("<invalid public key credential ID>");
    }
}
