/*
 * Request body wrapping the attestation credential an authenticator created during FIDO
 * registration; the credential is required and, through @Valid, its own constraints are validated
 * too.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class FidoRegistrationAuthenticatorResponseRequest {

    @Schema(description = "Information about the created FIDO credential.")
    @NotNull
    @Valid
    private FidoAttestationPublicKeyCredentialData publicKeyCredential;

}
