/*
 * Request body that starts activating a Cronto device with the one-time password from its
 * activation letter.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.cronto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CrontoStartDeviceActivationRequest {
    /**
     * Validation rejects a missing OTP or one longer than 200 characters, but an empty string
     * passes both checks.
     */
    @NotNull
    @Size(max = 200)
    @Schema(description = "The OTP from the Cronto activation letter.", maxLength = 200)
    private String otp;
}
