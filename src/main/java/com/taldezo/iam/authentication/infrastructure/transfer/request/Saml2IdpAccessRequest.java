/*
 * Request body naming the request ID of an SP-initiated SSO exchange; validation rejects a null
 * value and anything outside 1 to 1000 characters.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Saml2IdpAccessRequest {

    @NotNull
    @Size(min = 1, max = 1000)
    @Schema(minLength = 1, maxLength = 1000, description = "Request ID for SP-initiated SSO.")
    private String requestId;

}
