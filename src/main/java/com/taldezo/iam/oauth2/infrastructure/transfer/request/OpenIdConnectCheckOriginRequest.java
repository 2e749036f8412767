/*
 * Carries an origin and a client ID, both required and length-bounded, so a caller can ask whether
 * that origin is allowed for the registered client.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OpenIdConnectCheckOriginRequest {

    @NotNull
    @Schema(description = "Origin to check.", minLength = 1, maxLength = 100_000)
    @Size(min = 1, max = 100_000)
    private String origin;

    @NotNull
    @Schema(description = "The ID of the registered client on this authorization server.",
            minLength = 1, maxLength = 10_000)
    @Size(min = 1, max = 10_000)
    private String clientId;
}
