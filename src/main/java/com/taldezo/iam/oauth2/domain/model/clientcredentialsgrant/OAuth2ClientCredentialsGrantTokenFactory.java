/*
 * Defines the contract for issuing a client-credentials access token, given the client, how it
 * authenticated and the scopes it requested.
 */
package com.taldezo.iam.oauth2.domain.model.clientcredentialsgrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCredentialsGrantAccessToken;

import java.util.Set;

/**
 * Issues tokens as part of the OAuth 2.0 Client Credentials Grant flow.
 */
public interface OAuth2ClientCredentialsGrantTokenFactory {
  /**
   * The requested scopes are an input only; the returned token records the scopes actually
   * granted.
   */
  OAuth2ClientCredentialsGrantAccessToken issueAccessToken(
      OAuth2Client client,
      OAuth2ClientAuthentication authentication,
      Set<OAuth2Scope> requestedScopeValues);
}
