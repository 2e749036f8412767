/*
 * Declares what a token-revocation flow needs: looking up a refresh token or an access token by
 * its string value for a given client, with each lookup returning an Optional, and invalidating an
 * OAuth2Token.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;

import java.util.Optional;

public interface TokenRevocationTokenManager {

    void invalidate(OAuth2Token oAuth2Token);

    Optional<OAuth2RefreshToken> getRefreshToken(String token, OAuth2ClientId clientId);

    Optional<OAuth2AccessToken> getAccessTokenWithoutInvalidation(String token, OAuth2ClientId clientId);

}
