/*
 * Describes the credential a FIDO authenticator used to answer an authentication challenge, and
 * wraps its assertion data.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class FidoAssertionPublicKeyCredentialData
{
    @NotNull
    @Schema(description = "Base64url encoding of the FIDO credential ID used for this authentication attempt.")
    private String id;

    @NotNull
    @Schema(description = "Type of the FIDO credential.")
    private String type;

    @NotNull
    @Schema(description = "Data sent by the authenticator in response to the challenge.")
    @Valid
    private FidoAuthenticatorAssertionData response;
}
