/*
 * Request body a client sends to report a FIDO ceremony failure, with a required reason from a
 * fixed set and a required message of at most 2000 characters.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public final class FidoClientFailureRequest {

    @Schema(description = "The reason for the client failure.")
    @NotNull
    @Valid
    private FidoClientFailureReasonData reason;

    @Schema(description = "A message describing the client failure.")
    @NotNull
    @Size(max = 2000)
    private String message;

    /**
     * There are four reasons; the registration failure request has its own enum that adds
     * NOT_SUPPORTED.
     */
    public enum FidoClientFailureReasonData {
        ABORTED, NOT_ALLOWED, NO_WEB_AUTHN, UNKNOWN
    }

}
