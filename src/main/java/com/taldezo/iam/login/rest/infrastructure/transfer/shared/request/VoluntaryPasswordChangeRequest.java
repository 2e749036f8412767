/*
 * Holds the current and desired passwords for a voluntary change, and both must be non-null.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for voluntary password change.
 */
@NoArgsConstructor
@Data
public final class VoluntaryPasswordChangeRequest {

    /**
     * Only nullness is checked, so an empty string passes.
     */
    @NotNull
    @Schema(description = "The user's existing password.")
    private String oldPassword;

    /**
     * Unlike the policy-check request, no length bounds are declared here.
     */
    @NotNull
    @Schema(description = "The desired new password.")
    private String newPassword;
}
