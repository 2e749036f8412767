/*
 * Describes a newly created FIDO credential together with the authenticator's attestation
 * response.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCredentialTypeData;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class FidoAttestationPublicKeyCredentialData
{
    /**
     * Only presence is checked here; the base64url form of the ID is not validated.
     */
    @NotNull
    @Schema(description = "Base64url encoding of the newly created FIDO credential ID.")
    private String id;

    @NotNull
    @Schema(description = "Type of created FIDO credential.")
    private FidoPublicKeyCredentialTypeData type;

    @NotNull
    @Schema(description = "Authenticator's response to the previously retrieved challenge.")
    @Valid
    private FidoAuthenticatorAttestationData response;
}
