/*
 * Top-level request body for checking a FIDO assertion, carrying one credential whose nested
 * fields are validated through @Valid.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FidoAuthenticationPublicKeyCredentialRequest
{
    /**
     * Must be present; a null credential fails here, and the nested rules then have nothing to
     * check.
     */
    @NotNull
    @Schema(description = "Information about the assertion to be checked.")
    @Valid
    private FidoAssertionPublicKeyCredentialData publicKeyCredential;
}
