/*
 * Request body reporting a client-side failure during FIDO registration, with a required reason
 * and a required message of at most 2000 characters.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public final class FidoRegistrationClientFailureRequest {

    @Schema(description = "The reason for the client failure.")
    @NotNull
    @Valid
    private FidoClientFailureReasonData reason;

    @Schema(description = "A message describing the client failure.")
    @NotNull
    @Size(max = 2000)
    private String message;

    /**
     * Five reasons, NOT_SUPPORTED included; this nested enum is a separate type from the general
     * failure request's enum.
     */
    public enum FidoClientFailureReasonData {
        ABORTED, NOT_ALLOWED, NO_WEB_AUTHN, NOT_SUPPORTED, UNKNOWN
    }

}
