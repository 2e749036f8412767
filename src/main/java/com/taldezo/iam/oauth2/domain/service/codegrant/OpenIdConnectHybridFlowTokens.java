/*
 * Immutable holder for the tokens a hybrid flow response can carry, each of which may be absent.
 * The public constructor and the builder both accept nulls and wrap them with Optional.ofNullable,
 * so the accessors return empty Optionals, never null.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenData;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.util.Optional;

/**
 * The generated all-args constructor takes the Optionals directly and is private; the public
 * nullable constructor delegates to it.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OpenIdConnectHybridFlowTokens {

    private final Optional<OAuth2RawAccessTokenContainer> accessToken;
    private final Optional<OpenIdConnectIdTokenData> idToken;

    public OpenIdConnectHybridFlowTokens(@Nullable OAuth2RawAccessTokenContainer accessToken, @Nullable OpenIdConnectIdTokenData idToken) {
        this(Optional.ofNullable(accessToken), Optional.ofNullable(idToken));
    }

    public Optional<OAuth2RawAccessTokenContainer> accessToken() {
        return accessToken;
    }

    public Optional<OpenIdConnectIdTokenData> idToken() {
        return idToken;
    }

    public static OpenIdConnectHybridFlowTokensBuilder builder() {
        return new OpenIdConnectHybridFlowTokensBuilder();
    }

    /**
     * A mutable builder; any token not set stays null and becomes an empty Optional in build.
     */
    public static class OpenIdConnectHybridFlowTokensBuilder {
        private OAuth2RawAccessTokenContainer accessToken;
        private OpenIdConnectIdTokenData idToken;

        OpenIdConnectHybridFlowTokensBuilder() {
        }

        public OpenIdConnectHybridFlowTokensBuilder accessToken(@Nullable OAuth2RawAccessTokenContainer accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public OpenIdConnectHybridFlowTokensBuilder idToken(@Nullable OpenIdConnectIdTokenData idToken) {
            this.idToken = idToken;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current fields, so the builder can be
         * reused after further changes.
         */
        public OpenIdConnectHybridFlowTokens build() {
            return new OpenIdConnectHybridFlowTokens(accessToken, idToken);
        }

        @Override
        public String toString() {
            // Unset fields print as "null"; set tokens print through their own toString.
            return "OpenIdConnectHybridFlowTokens.OpenIdConnectHybridFlowTokensBuilder(accessToken=" + accessToken
                    + ", idToken=" + idToken + ")";
        }
    }
}
