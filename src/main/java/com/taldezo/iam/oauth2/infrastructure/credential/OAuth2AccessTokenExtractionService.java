package com.taldezo.iam.oauth2.infrastructure.credential;

import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Extracts a (raw) OAuth 2.0 token from a {@link HttpServletRequest}.
 *
 */
public interface OAuth2AccessTokenExtractionService {

    /**
     * Extracts and parses the OAuth 2.0 Access Token from the given HTTP request.
     *
     * @param request The request.
     * @return The OAuth 2.0 Access Token or {@link Optional#empty()}.
     */
    Optional<RawOAuth2Token> extractAccessToken(HttpServletRequest request);
}
