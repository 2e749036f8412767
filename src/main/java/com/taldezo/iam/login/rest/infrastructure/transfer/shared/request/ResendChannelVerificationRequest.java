/*
 * Carries the verification context from the registration response for a resend; with only a
 * no-args constructor, the field is filled through its Lombok setter.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to re-send the user verification.
 */

@Data
@NoArgsConstructor
public class ResendChannelVerificationRequest {

    /**
     * Only null is rejected here, so an empty string passes.
     */
    @NotNull
    @Schema(description = "The verification context that was received in the user registration response.")
    private String context;
}
