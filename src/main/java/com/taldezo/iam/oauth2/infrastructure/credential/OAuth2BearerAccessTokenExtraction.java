/*
 * Provides a ready-made extractor for the bearer scheme. It reads the Authorization header,
 * requires a case-insensitive "Bearer " prefix and leaves all reading and parsing to the general
 * extraction implementation.
 */
package com.taldezo.iam.oauth2.infrastructure.credential;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2BearerAccessTokenConfig;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.settings.AccessTokenHeaderSettings;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

@LogicForConfig(OAuth2BearerAccessTokenConfig.class)
public final class OAuth2BearerAccessTokenExtraction implements OAuth2AccessTokenExtractionService {

    private final OAuth2AccessTokenExtractionServiceImpl service;

    @Inject
    public OAuth2BearerAccessTokenExtraction(OAuth2TokenRepresentation tokenRepresentation) {
        // Settings are always present here, so the wrapped service's no-settings branch cannot be
        // reached; only the injected token representation varies between instances.
        this.service = new OAuth2AccessTokenExtractionServiceImpl(Optional.of(new AccessTokenHeaderSettings("Authorization", Optional.of("Bearer"), tokenRepresentation)));
    }

    @Override
    public Optional<RawOAuth2Token> extractAccessToken(HttpServletRequest request) {
        return service.extractAccessToken(request);
    }
}
