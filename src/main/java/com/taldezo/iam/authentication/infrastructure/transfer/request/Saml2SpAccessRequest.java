/*
 * Request body carrying the continuation ID of an SP- or IdP-initiated SSO flow, required and
 * limited to 1 to 100 characters by validation.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Saml2SpAccessRequest {

    @NotNull
    @Size(min = 1, max = 100)
    @Schema(minLength = 1, maxLength = 100, description = "Continuation ID for SP- or IdP-initiated SSO.")
    private String continuationId;

}
