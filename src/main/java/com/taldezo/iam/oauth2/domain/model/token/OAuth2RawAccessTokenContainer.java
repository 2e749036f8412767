/*
 * Pairs a stored access token with the raw access token and, when one was issued, the raw refresh
 * token it was built from, so callers can hand out the raw token strings. Each public constructor
 * fixes whether a refresh token is present. Both delegate to the protected constructor, which
 * subclasses can call with an Optional directly.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import java.util.Optional;

import lombok.Getter;

/**
 * Immutable container for object representing Access Token with raw refresh and access token.
 */
@Getter
public class OAuth2RawAccessTokenContainer {

    private final OAuth2AccessToken accessToken;
    private final RawOAuth2TokenWithHash rawAccessToken;
    private final Optional<RawOAuth2TokenWithHash> rawRefreshToken;

    public OAuth2RawAccessTokenContainer(final OAuth2AccessToken accessToken,
                                         final RawOAuth2TokenWithHash rawAccessToken,
                                         final RawOAuth2TokenWithHash rawRefreshToken) {
        // Optional.of rejects null, so use the two-argument constructor when no refresh token was
        // issued.
        this(accessToken, rawAccessToken, Optional.of(rawRefreshToken));
    }

    public OAuth2RawAccessTokenContainer(final OAuth2AccessToken accessToken,
                                         final RawOAuth2TokenWithHash rawAccessToken) {
        this(accessToken, rawAccessToken, Optional.empty());
    }

    protected OAuth2RawAccessTokenContainer(final OAuth2AccessToken accessToken,
                                            final RawOAuth2TokenWithHash rawAccessToken,
                                            final Optional<RawOAuth2TokenWithHash> rawRefreshToken) {
        this.accessToken = accessToken;
        this.rawAccessToken = rawAccessToken;
        this.rawRefreshToken = rawRefreshToken;
    }

    public String getRawAccessTokenString() {
        return rawAccessToken.toTokenString();
    }

    /**
     * Empty when no refresh token was issued; otherwise the raw refresh token's string form.
     */
    public Optional<String> getRawRefreshTokenString() {
        return rawRefreshToken.map(RawOAuth2TokenWithHash::toTokenString);
    }
}
