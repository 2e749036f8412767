/*
 * Request body for starting FIDO registration, carrying only an optional display name for the new
 * credential.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class FidoRegistrationChallengeRequest {

    /**
     * Null is accepted here, and the 100-character bound is declared only in the schema, not by a
     * validation constraint.
     */
    @Nullable
    @Schema(description = "Human-rememberable name for the credential to be registered, intended only for display.",
            maxLength = 100)
    private String displayName;

}
