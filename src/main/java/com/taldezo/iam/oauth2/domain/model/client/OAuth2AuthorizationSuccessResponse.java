/*
 * Carries the state and the authorization code from a successful authorization redirect, each of
 * which may be absent.
 */
package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.oauth2.domain.model.State;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
public class OAuth2AuthorizationSuccessResponse {

    Optional<State> state;
    Optional<OAuth2AuthorizationCode> code;

    /**
     * Null arguments become empty Optionals, so callers check for presence instead of testing for
     * null.
     */
    public OAuth2AuthorizationSuccessResponse(@Nullable State state, @Nullable OAuth2AuthorizationCode code) {
        this.state = Optional.ofNullable(state);
        this.code = Optional.ofNullable(code);
    }

    @Value
    @Accessors(fluent = true)
    @RequiredArgsConstructor(staticName = "oAuth2AuthorizationCode")
    public static class OAuth2AuthorizationCode {

        String value;

    }
}
