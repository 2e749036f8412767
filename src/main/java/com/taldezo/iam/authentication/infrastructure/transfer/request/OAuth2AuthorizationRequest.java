/*
 * Carries the raw OAuth 2.0/OIDC authorization query string. Unlike most classes here, it is not
 * final and keeps Lombok's generated no-argument constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class OAuth2AuthorizationRequest {

    /**
     * The string stays unparsed here, and only its presence and a length of 1 to 100000 are
     * validated.
     */
    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(description = "The original query string containing all OAuth 2.0/OIDC parameters; without leading question mark.", minLength = 1, maxLength = 100000)
    private String queryString;

}
