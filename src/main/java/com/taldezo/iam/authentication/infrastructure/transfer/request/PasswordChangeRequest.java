/*
 * Request body for changing a password; only the new password is mandatory, and an absent old
 * password passes validation because @Size ignores null.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

import java.util.Optional;

@Data
public final class PasswordChangeRequest {

    @Nullable
    @Schema(maxLength = 100000, description = "The user's existing password. Depending on configuration, the old password is required.")
    @Size(max = 100000)
    private String oldPassword;

    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(minLength = 1, maxLength = 100000, description = "The desired new password.")
    private String newPassword;

    /**
     * Overrides the Lombok getter, so callers receive an empty Optional rather than null.
     */
    public Optional<String> getOldPassword() {
        return Optional.ofNullable(oldPassword);
    }

    public PasswordChangeRequest() {}

}
