/*
 * Carries a token received over a verification channel, built empty and filled through Lombok
 * setters.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for a user verification.
 */

@Data
@NoArgsConstructor
public class UserVerificationRequest {

    @NotNull
    @Schema(description = "The token that was received over a verification channel.")
    private String token;
}
