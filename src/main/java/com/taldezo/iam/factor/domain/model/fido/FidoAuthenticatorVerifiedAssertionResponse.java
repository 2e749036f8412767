/*
 * Holds the result of a FIDO assertion that passed verification. It pairs the typed credential ID
 * with the signature counter and the authenticated user principal, and the builder throws
 * NullPointerException on any null argument.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public final class FidoAuthenticatorVerifiedAssertionResponse {
    private final FidoPublicKeyCredentialId publicKeyCredentialId;
    private final FidoSignatureCounter signatureCounter;
    private final FidoUserPrincipal authenticatedUser;

    /**
     * The constructor is private, so the builder is the only way to create an instance; equality
     * and hashing cover all three fields.
     */
    @Builder
    private FidoAuthenticatorVerifiedAssertionResponse(
            @NonNull FidoPublicKeyCredentialId publicKeyCredentialId,
            @NonNull FidoSignatureCounter signatureCounter,
            @NonNull FidoUserPrincipal authenticatedUser
    ) {
        this.publicKeyCredentialId = publicKeyCredentialId;
        this.signatureCounter = signatureCounter;
        this.authenticatedUser = authenticatedUser;
    }
}
