/*
 * Holds a consent token in JWT form for an OAuth2 consent check. Both constructors let callers
 * build it directly or let a binder fill it.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2CheckConsentRequest {

    /**
     * Validation covers only presence and a length of 1 to 100000; the JWT itself is not parsed
     * here.
     */
    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(description = "The consent token (JWT).", minLength = 1, maxLength = 100000)
    private String consentToken;

}
