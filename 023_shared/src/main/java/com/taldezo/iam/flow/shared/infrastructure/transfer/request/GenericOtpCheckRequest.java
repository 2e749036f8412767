package com.taldezo.iam.flow.shared.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body of the OTP check endpoints of all OTP factors. Bean Validation rejects a null OTP;
 * checking its value is left to the flow step.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class GenericOtpCheckRequest {
    @NotNull
    @Schema(description = "The OTP to be checked.")
    private String otp;
}
