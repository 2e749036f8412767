/*
 * Holds the raw, still-unchecked fields of a FIDO assertion as strings. Instances are made only
 * through the Lombok builder, which throws NullPointerException for a null value in any field
 * except the user handle.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public final class FidoAuthenticatorUnverifiedAssertionResponse {
    private final String publicKeyCredentialId;
    private final String authenticatorData;
    private final String signature;
    private final Optional<String> userHandle;
    private final String clientDataJson;

    @Builder
    private FidoAuthenticatorUnverifiedAssertionResponse(
            @NonNull String publicKeyCredentialId,
            @NonNull String authenticatorData,
            @NonNull String signature,
            @Nullable String userHandle,
            @NonNull String clientDataJson
    ) {
        this.publicKeyCredentialId = publicKeyCredentialId;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
        // A missing user handle is stored as an empty Optional, so the getter returns an Optional
        // rather than null.
        this.userHandle = Optional.ofNullable(userHandle);
        this.clientDataJson = clientDataJson;
    }

    /**
     * Decodes the credential ID as Base64URL and returns its base64UrlTruncated form; when
     * decoding yields an empty Optional, a fixed placeholder string is returned instead of
     * throwing.
     */
    public String truncatedPublicKeyCredentialId() {
        return ByteSequence
                .fromBase64Url(publicKeyCredentialId)
                .map(ByteSequence::base64UrlTruncated)
                .orElse("<invalid public key credential ID>");
    }
}
