/*
 * Request body carrying a new display name for a FIDO credential; null, blank or whitespace-only
 * names and names over 100 characters fail validation.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public final class FidoCredentialDisplayNameChangeRequest {

    /**
     * Schema bounds match the Size constraint, so the documented and enforced limits agree.
     */
    @Schema(description = "New human-rememberable name for the credential, intended only for display.",
            minLength = 1, maxLength = 100)
    @NotNull
    @NotBlank
    @Size(min = 1, max = 100)
    private String displayName;

}
