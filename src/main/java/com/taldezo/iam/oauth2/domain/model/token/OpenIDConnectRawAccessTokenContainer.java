/*
 * Holds the same access token and raw token data as its parent and adds an OpenID Connect ID token
 * alongside them. Each constructor hands the access token fields to a parent constructor and then
 * stores the ID token. The last constructor copies the access token and both raw tokens from an
 * existing container, so a plain container can be upgraded once an ID token is issued.
 */
package com.taldezo.iam.oauth2.domain.model.token;

/**
 * An OAuth2-access-token-container that additionally holds an {@link OpenIDConnectIDToken}
 */
public class OpenIDConnectRawAccessTokenContainer extends OAuth2RawAccessTokenContainer {

    private final OpenIDConnectIDToken idToken;

    public OpenIDConnectRawAccessTokenContainer(OAuth2AccessToken accessToken,
            OpenIDConnectIDToken idToken,
            RawOAuth2TokenWithHash rawAccessToken,
            RawOAuth2TokenWithHash rawRefreshToken) {
        super(accessToken, rawAccessToken, rawRefreshToken);
        this.idToken = idToken;
    }

    /**
     * Leaves out the raw refresh token and relies on the parent's two-argument constructor for
     * that case.
     */
    public OpenIDConnectRawAccessTokenContainer(OAuth2AccessToken accessToken,
            OpenIDConnectIDToken idToken,
            RawOAuth2TokenWithHash rawAccessToken) {
        super(accessToken, rawAccessToken);
        this.idToken = idToken;
    }

    public OpenIDConnectRawAccessTokenContainer(OAuth2RawAccessTokenContainer container,
            OpenIDConnectIDToken idToken) {
        super(container.getAccessToken(), container.getRawAccessToken(), container.getRawRefreshToken());
        this.idToken = idToken;
    }

    public OpenIDConnectIDToken getIdToken() {
        return idToken;
    }
}
