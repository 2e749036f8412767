/*
 * Wraps the raw query string taken from an OAuth2 authorization response so it can be validated
 * and passed on as one value.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * DTO (data transfer object) of an AuthenticationOAuth2AuthorizationResponseQueryRequest
 */
@Getter
@Setter
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class AuthenticationOAuth2AuthorizationResponseQueryRequest {

    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(description = "The query string from the authorization response request.", minLength = 1, maxLength = 100000)
    String queryString;

}
