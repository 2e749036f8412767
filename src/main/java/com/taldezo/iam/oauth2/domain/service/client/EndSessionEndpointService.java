/*
 * Builds an OpenID Connect logout URL from a required end-session endpoint, an optional
 * post-logout redirect URI and an optional ID token. The ID token is sent as the id_token_hint,
 * and no state is sent.
 */
package com.taldezo.iam.oauth2.domain.service.client;

import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.openid.connect.sdk.LogoutRequest;

import java.net.URI;
import java.text.ParseException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

@Builder
@AllArgsConstructor
public class EndSessionEndpointService {

    @NonNull
    private final URI endpoint;
    private final URI redirectUrl;
    private final IdToken idToken;

    public URI getLogoutUrl() {
        return new LogoutRequest(endpoint, idTokenHint(idToken), redirectUrl, null).toURI();

    }

    private JWT idTokenHint(IdToken token) {
        try {
            // A null token, or one whose string does not parse as a JWT, produces no hint instead
            // of an exception.
            return token != null ? JWTParser.parse(idToken.tokenString()) : null;
        } catch (ParseException e) {
            return null;
        }
    }

}
