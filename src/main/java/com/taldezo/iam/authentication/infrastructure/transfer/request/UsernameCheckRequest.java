/*
 * Request body with one username to check; @NotBlank also rejects whitespace-only values such as "
 * ", which @Size(min = 1) alone would accept.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public final class UsernameCheckRequest {

    @NotNull
    @Size(min = 1, max = 500)
    @Schema(minLength = 1, maxLength = 500)
    @NotBlank
    private String username;

}
