/*
 * Holds a username and password. Validation rejects a blank username and a null password.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class PasswordAuthenticationRequest {

    @NotNull
    @NotBlank
    private String username;

    @NotNull private String password;
}
