/*
 * Request body carrying a single password to check for a user; Lombok generates accessors,
 * equality and both constructors, and validation rejects a null password.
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
public class PasswordCheckRequest {
    @NotNull
    @Schema(description = "The password to check for the user.")
    private String password;
}
