package com.taldezo.iam.oauth2.domain.service.clientcredentialsgrant;

import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCredentialsGrantAccessToken;

import java.util.Optional;

/**
 * Reader for {@link OAuth2ClientCredentialsGrantAccessToken}s.
 */
public interface OAuth2ClientCredentialsGrantTokenReader {

    /**
     * This method takes a client credentials grant access token as a String and tries to read it into an
     * {@link OAuth2ClientCredentialsGrantAccessToken}.
     *
     * @param tokenString
     *            a OAuth 2.0 Client Credentials Grant Access Token in String representation.
     * @return a OAuth 2.0 Client Credentials Grant Access Token with meta information
     */
    Optional<OAuth2ClientCredentialsGrantAccessToken> clientCredentialsGrantAccessToken(String tokenString);
}
