/*
 * Defines the token operations of the authorization code grant: issuing a code for an
 * authenticated session, exchanging a code for an access token, and refreshing an access token.
 * Every method returns an Optional and may throw PersisterException, so callers must handle both
 * an empty result and a persistence failure.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.AuthorizationCodeInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;

import java.util.Optional;

public interface OAuth2CodeGrantTokenManager {

    Optional<RawOAuth2TokenWithHash> generateAuthorizationCode(AuthorizationCodeInfo tokenInfo,
            SessionInfo sessionInfo) throws PersisterException;

    /**
     * Takes the client and its authentication together with the code; the code verifier and
     * redirect URI are optional inputs.
     */
    Optional<OAuth2RawAccessTokenContainer> exchangeAuthorizationCodeForAccessToken(String authorizationCode,
            OAuth2Client client, OAuth2ClientAuthentication clientAuthentication, Optional<String> codeVerifier,
            Optional<String> redirectUri) throws PersisterException;

    Optional<OAuth2RawAccessTokenContainer> refreshAccessToken(String refreshTokenValue, OAuth2Client client,
            OAuth2ClientAuthentication clientAuthentication) throws PersisterException;

}
