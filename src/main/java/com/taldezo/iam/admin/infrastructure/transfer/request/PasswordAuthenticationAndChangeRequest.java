/*
 * Holds a username plus old and new passwords. Validation rejects a blank username and null
 * passwords.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class PasswordAuthenticationAndChangeRequest {

    @NotNull
    @NotBlank
    private String username;

    @NotNull private String oldPassword;

    /**
     * An empty string still passes validation.
     */
    @NotNull private String newPassword;
}
