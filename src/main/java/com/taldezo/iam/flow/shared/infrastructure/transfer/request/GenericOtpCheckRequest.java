/*
 * Lombok generates the accessors, equals, hashCode and both constructors. The OTP can therefore be
 * filled through the no-argument constructor and setter, or passed directly to the all-argument
 * constructor.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body of the OTP check endpoints of all OTP factors. Bean Validation rejects a null or
 * blank OTP and one over 200 characters; checking its value is left to the flow step.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class GenericOtpCheckRequest {
    @NotNull
    @NotBlank
    @Size(max = 200)
    @Schema(description = "The OTP to be checked.", maxLength = 200)
    private String otp;
}
