/*
 * Carries a new password, with Lombok generating the accessors and the no-argument constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class AuthenticationSetPasswordRequest {

    /**
     * Accepts any password of 1 to 100000 characters; no content rule is declared on the field.
     */
    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(description = "The new password.", minLength = 1, maxLength = 100000)
    String newPassword;

}
