/*
 * Carries two one-time passwords for one synchronization request. Both must be non-null and
 * non-empty, and neither their content nor their relation to each other is checked here.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SynchronizeVascoTokenRequest {

    @NotNull
    @Schema(
            description = "The first of two required OTPs.",
            minLength = 1)
    @Size(min = 1)
    private String otp1;

    @NotNull
    @Schema(
            description = "The second of two required OTPs.",
            minLength = 1)
    @Size(min = 1)
    private String otp2;
}
