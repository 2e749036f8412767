/*
 * Carries two passcodes for one synchronization request. Each must be non-null and at least one
 * character long, and neither their format nor their relation to each other is checked.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder needs the all-args constructor; the no-args constructor serves setter-based binding.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SynchronizeAirlock2FAHardwareTokenRequest {

    @NotNull
    @Schema(
            description = "The first of two required passcodes.",
            minLength = 1)
    @Size(min = 1)
    private String passcode1;

    @NotNull
    @Schema(
            description = "The second of two required passcodes.",
            minLength = 1)
    @Size(min = 1)
    private String passcode2;
}
