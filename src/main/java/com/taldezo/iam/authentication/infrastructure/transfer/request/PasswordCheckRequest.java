/*
 * Request body carrying one password to check, which must be between 1 and 100000 characters.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public final class PasswordCheckRequest {

    /**
     * Convenience factory for building a request in code; the constraints are enforced only when a
     * validator runs, not here.
     */
    public static PasswordCheckRequest with(String password) {
        PasswordCheckRequest request = new PasswordCheckRequest();
        request.setPassword(password);
        return request;
    }

    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(minLength = 1, maxLength = 100000)
    private String password;

}
