/*
 * Carries the license key an admin client submits in a request body, checked by bean validation.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The license upload request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseUploadRequest {

    /**
     * Validation rejects a missing key, but an empty string still passes.
     */
    @NotNull
    @Schema(description = "The license key.")
    private String license;
}
