/*
 * Request body carrying the new password to set for a user; Lombok supplies accessors and
 * constructors, and @NotNull rejects null but still accepts an empty string.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PasswordResetRequest {
    @Schema(description = "The password to set for the user.")
    @NotNull
    private String password;
}
