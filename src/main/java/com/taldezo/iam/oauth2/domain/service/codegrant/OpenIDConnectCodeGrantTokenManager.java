/*
 * Defines the OpenID Connect code exchange, which trades an authorization code for a container
 * holding the access and ID tokens. It returns an Optional and may throw PersisterException, so
 * callers must handle both.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectRawAccessTokenContainer;

import java.util.Optional;

public interface OpenIDConnectCodeGrantTokenManager {

    Optional<OpenIDConnectRawAccessTokenContainer> exchangeAuthorizationCodeForAccessTokenAndIdToken(
            String authorizationCode, OAuth2Client client, OAuth2ClientAuthentication clientAuthentication,
            Optional<String> codeVerifier, Optional<String> redirectUri) throws PersisterException;

}
