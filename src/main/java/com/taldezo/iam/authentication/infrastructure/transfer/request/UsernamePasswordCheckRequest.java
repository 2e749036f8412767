/*
 * Request body for checking a username and password together, plus optional attributes for the
 * authentication step.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@NoArgsConstructor
@Data
public final class UsernamePasswordCheckRequest {

    /**
     * Builds a request in code without validating it; attributes keep the empty default map.
     */
    public static UsernamePasswordCheckRequest with(String username, String password) {
        UsernamePasswordCheckRequest request = new UsernamePasswordCheckRequest();
        request.setUsername(username);
        request.setPassword(password);
        return request;
    }

    @NotNull
    @Size(min = 1, max = 500)
    @Schema(minLength = 1, maxLength = 500)
    @NotBlank
    private String username;

    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(minLength = 1, maxLength = 100000)
    private String password;

    /**
     * May be null; keys and values carry only maximum lengths, so empty strings pass.
     */
    @Nullable
    @Schema(description = "Optional set of attributes to be considered by this authentication step.")
    private Map<@Size(max = 1000) String, @Size(max = 10000) String> attributes = new HashMap<>();

}
