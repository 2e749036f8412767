/*
 * Carries the OTP from the Cronto activation letter that starts device activation.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CrontoStartDeviceActivationFlowRequest {

    @NotNull
    @Schema(description = "The OTP from the Cronto activation letter.", minLength = 1, maxLength = 200)
    @Size(min = 1, max = 200)
    private String firstOtp;
}
