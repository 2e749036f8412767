/*
 * Reads a token response JSON into an immutable object holding access_token and expires_in,
 * ignoring any other fields.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteAccessTokenResponse {

    private final String accessToken;

    private final Long expiresIn;

    @JsonCreator
    public RemoteAccessTokenResponse(
            @JsonProperty(value = "access_token", required = true) @JsonAlias("access_token") String accessToken,
            @JsonProperty(value = "expires_in", required = true) @JsonAlias("expires_in") Long expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

}
