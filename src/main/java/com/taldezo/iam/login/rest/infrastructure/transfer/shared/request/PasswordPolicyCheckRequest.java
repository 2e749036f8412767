/*
 * Wraps a password to be checked against the policy; null values and out-of-range lengths are
 * rejected when bean validation runs.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to check the password policy requirements.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public final class PasswordPolicyCheckRequest {

    /**
     * Length counts chars, so "" fails min 1 and a 100,001-char string fails max.
     */
    @Size(min = 1, max = 100_000)
    @NotNull
    @Schema(minLength = 1, maxLength = 100_000,
          description = "The new password to be checked against the policy.")
    private String password;

}
