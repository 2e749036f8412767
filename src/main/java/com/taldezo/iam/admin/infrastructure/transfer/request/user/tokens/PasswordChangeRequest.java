/*
 * Request body with the admin's current and desired passwords, both required; Lombok supplies
 * accessors and constructors.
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
public class PasswordChangeRequest {
    @NotNull
    @Schema(description = "The admin's existing password.")
    private String oldPassword;
    @NotNull
    @Schema(description = "The desired new password.")
    private String newPassword;
}
