/*
 * Common read view of each OAuth2 token kind. It covers a validity check against client and
 * authorization server, timing, scopes, and the owning session, client and user. It also exposes a
 * usage count. The nested enum names the token kind.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scopes;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import java.time.Instant;
import java.util.Optional;

import lombok.Getter;

public interface OAuth2Token {
    /**
     * The client id is optional, so callers can check validity with or without a client
     * restriction.
     */
    boolean isValid(Optional<OAuth2ClientId> clientId, AuthorizationServerId authorizationServerId);

    Optional<Instant> getExpiry();

    Optional<Long> getExpiresIn();

    Instant getGenerationInstant();

    OAuth2Scopes getScopes();

    OAuth2SessionId getSessionId();

    OAuth2TokenType getOAuth2TokenSubtype();

    OAuth2ClientId getClientId();

    AuthorizationServerId getAuthorizationServerId();

    Instant getUserAuthenticationInstant();

    // How often has this token been used to authorize access to a resource already
    int getTotalUsages();

    UserId getUserId();

    /**
     * Each constant carries a human-readable name for messages.
     */
    enum OAuth2TokenType {
        AUTHORIZATION_CODE("authorization code"),
        ACCESS_TOKEN("access token"),
        REFRESH_TOKEN("refresh token"),
        OPENID_CONNECT_ID_TOKEN("id token");

        @Getter
        private final String displayName;

        OAuth2TokenType(final String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returns the display name, so ACCESS_TOKEN prints as "access token" rather than its
         * constant name.
         */
        @Override
        public String toString() {
            return getDisplayName();
        }
    }
}
