/*
 * Answers a pushed authorization request with the request URI and its lifetime in seconds, using
 * snake_case JSON keys.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2ParData {

    @JsonProperty("request_uri")
    @Schema(description = "The request URI corresponding to the authorization request posted.")
    private String requestUri;

    /**
     * As a primitive long, this holds 0 until it is set.
     */
    @JsonProperty("expires_in")
    @Schema(description = "A JSON number that represents the lifetime of the request URI in seconds as a positive integer.")
    private long expiresIn;

}
