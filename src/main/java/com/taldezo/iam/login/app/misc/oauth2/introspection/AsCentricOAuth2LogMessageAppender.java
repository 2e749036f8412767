/*
 * Appends the authorization server ID and a rendered form of the token to log messages, so that
 * each introspection log line names the server instance and the token it concerns.
 */
package com.taldezo.iam.login.app.misc.oauth2.introspection;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AsCentricOAuth2LogMessageAppender implements OAuth2LogMessageAppender {

    private final @NonNull OAuth2TokenRepresentation tokenRepresentation;
    private final @NonNull AuthorizationServerId authorizationServerId;

    @Override
    public String appendInstanceAndTokenInfos(String message, String tokenValue) {
        // The token text comes from the injected OAuth2TokenRepresentation function rather than
        // being concatenated as is, and the ID is quoted, e.g. "msg AS ID: 'x', token: …".
        return message + " AS ID: '" + authorizationServerId.id() + "', token: " + tokenRepresentation.apply(tokenValue);
    }
}
