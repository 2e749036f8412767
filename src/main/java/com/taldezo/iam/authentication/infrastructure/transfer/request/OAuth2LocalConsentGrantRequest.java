/*
 * Lists the OAuth2 scopes granted during local consent. Because the field is a Set, duplicate
 * scope names in the input collapse to one.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2LocalConsentGrantRequest {

    @NotNull
    @Valid
    @ArraySchema(arraySchema = @Schema(description = "Scopes to grant. Can be empty to allow access but not grant any scopes."))
    private Set<@Size(min = 1, max = 1000) String> scopes;

}
