/*
 * Builds the log line for a refresh token exchange, passing each token through the injected
 * OAuth2TokenRepresentation so that configuration controls how each token appears.
 * getRefreshTokenLogMessage appends the old refresh token, then either the new tokens or a fixed
 * note that none were issued. The helper methods add the ", " separators and quote each
 * represented value.
 */
package com.taldezo.iam.oauth2.domain.model.logging;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OAuth2TokenLogMessageGenerator { //stateless implementation

    /**
     * These labels are package-visible, unlike the private opening label.
     */
    static final String TOKEN_LOG_STRING_OLD_REFRESH_TOKEN = "old Refresh Token=";
    static final String TOKEN_LOG_STRING_NEW_REFRESH_TOKEN = "new Refresh Token=";
    static final String TOKEN_LOG_STRING_NEW_ACCESS_TOKEN = "new Access Token=";
    private static final String TOKEN_LOG_STRING_START = "Token information: ";

    private final OAuth2TokenRepresentation representation;

    public String getRefreshTokenLogMessage(String message,
                                            OAuth2ClientId clientId,
                                            String oldRefreshTokenString,
                                            Optional<OAuth2RawAccessTokenContainer> newTokens) {

        // Example with HidingTokenRepresentation and no new tokens: "Refresh failed Client ID:
        // 'c1', Token information: old Refresh Token='[value not shown]', no new Refresh Token, no
        // new Access Token", where c1 is the client id's string form.
        StringBuilder sb = new StringBuilder(message + " Client ID: '" + clientId + "'");


        sb.append(", ").append(TOKEN_LOG_STRING_START);
        sb.append(getLogStringForToken(TOKEN_LOG_STRING_OLD_REFRESH_TOKEN,
                                       oldRefreshTokenString));

        if (newTokens.isPresent()) {
            sb.append(getLogStringForNewTokens(newTokens.get()));
        } else {
            sb.append(", no new Refresh Token, no new Access Token");
        }

        return sb.toString();
    }

    private String getLogStringForNewTokens(OAuth2RawAccessTokenContainer newTokens) {

        Optional<String> rawRefreshTokenOpt = newTokens.getRawRefreshTokenString();

        StringBuilder sb = new StringBuilder();
        // Without a new refresh token a note takes its place. The access token is appended in both
        // cases, because the container returns it as a plain String rather than an Optional.
        if (rawRefreshTokenOpt.isPresent()) {
            sb.append(getCompleteLogStringForToken(TOKEN_LOG_STRING_NEW_REFRESH_TOKEN, rawRefreshTokenOpt.get()));
        } else {
            sb.append(", no new Refresh Token");
        }
        sb.append(getCompleteLogStringForToken(TOKEN_LOG_STRING_NEW_ACCESS_TOKEN, newTokens.getRawAccessTokenString()));

        return sb.toString();
    }


    private String getCompleteLogStringForToken(String tokenStringTypeMsg, String tokenString) {
        return ", " + getLogStringForToken(tokenStringTypeMsg, tokenString);
    }

    /**
     * Only the represented form of the token is written, wrapped in single quotes after its label.
     */
    private String getLogStringForToken(String introString, String tokenString) {
        return introString + "'" + representation.apply(tokenString) + "'";
    }
}
