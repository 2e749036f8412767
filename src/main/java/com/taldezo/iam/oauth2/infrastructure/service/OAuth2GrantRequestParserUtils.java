/*
 * Resolves the OAuth 2.0 client id for a grant request. A client id carried in the client
 * authentication payload wins, and the client_id request parameter is used only when the payload
 * or its id is absent. The class holds only static helpers, and its private constructor blocks
 * instantiation.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public final class OAuth2GrantRequestParserUtils {

    private OAuth2GrantRequestParserUtils() {
    }

    public static Optional<OAuth2ClientId> getClientId(
            HttpServletRequest servletRequest, Optional<OAuth2ClientAuthenticationPayload> authenticationPayload) {
        // The parameter is parsed eagerly even when the payload id wins, but it serves only as the
        // fallback. When both are absent the result is an empty Optional.
        var requestClientId = parseClientId(servletRequest);
        return authenticationPayload.flatMap(OAuth2ClientAuthenticationPayload::clientId)
                .map(OAuth2AuthClientId::id)
                .map(OAuth2ClientId::oAuth2ClientId)
                .or(() -> requestClientId);
    }

    private static Optional<OAuth2ClientId> parseClientId(HttpServletRequest request) {
        return Optional.ofNullable(request.getParameter(OAuth2Param.CLIENT_ID.getParameterName()))
                .map(OAuth2ClientId::oAuth2ClientId);
    }

}
