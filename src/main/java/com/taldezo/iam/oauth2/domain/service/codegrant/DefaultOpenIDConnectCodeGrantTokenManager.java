/*
 * Extends the OAuth 2.0 code exchange to OpenID Connect. The code-for-access-token exchange is
 * delegated first; then the ID token stored under the access token's session is read and paired
 * with the access token. Before it is returned, the ID token's scopes are run through the
 * granted-scope processors and written back only when they change. Lombok generates the
 * all-arguments constructor, and its @NonNull checks reject a null for any of the four
 * collaborators.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDToken;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectRawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsService;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenReader;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenUpdater;

import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Default implementation of {@link OpenIDConnectCodeGrantTokenManager}.
 */
@AllArgsConstructor
public final class DefaultOpenIDConnectCodeGrantTokenManager  implements OpenIDConnectCodeGrantTokenManager
{
  @NonNull
  private final OAuth2CodeGrantTokenManager        oAuth2CodeGrantTokenManager;
  @NonNull
  private final OAuth2TokenReader                  tokenReader;
  @NonNull
  private final OAuth2TokenUpdater                 tokenUpdater;
  @NonNull
  private final GrantedScopeProcessorsService grantedScopeProcessorsService;

  /**
   * A failed exchange in the delegate gives an empty result. If the exchange succeeds but no ID
   * token is found for the session, a PersisterException is thrown instead of returning empty.
   */
  @Override
  public Optional<OpenIDConnectRawAccessTokenContainer> exchangeAuthorizationCodeForAccessTokenAndIdToken(
      final String authorizationCode,
      final OAuth2Client client,
      final OAuth2ClientAuthentication clientAuthentication,
      final Optional<String> codeVerifier,
      final Optional<String> redirectUri) throws PersisterException
  {
    final Optional<OAuth2RawAccessTokenContainer> maybeAccessTokenContainer =
        oAuth2CodeGrantTokenManager.exchangeAuthorizationCodeForAccessToken(
            authorizationCode,
            client,
            clientAuthentication,
            codeVerifier,
            redirectUri);

    if (maybeAccessTokenContainer.isEmpty())
    {
      return Optional.empty();
    }
    else
    {
      // The session ID of the new access token is the only link used to find the matching ID
      // token.
      final String sessionId = maybeAccessTokenContainer.get().getAccessToken().getSessionId().getId();
      return Optional.of(new OpenIDConnectRawAccessTokenContainer(
          maybeAccessTokenContainer.get(),
          getIdToken(sessionId, client, clientAuthentication)));
    }
  }

  private OpenIDConnectIDToken getIdToken(
      final String sessionId,
      final OAuth2Client client,
      final OAuth2ClientAuthentication clientAuthentication) throws PersisterException
  {
    final Optional<OpenIDConnectIDToken> idToken = tokenReader.getIDTokenWithSession(sessionId);
    if (idToken.isEmpty())
    {
      throw new PersisterException("Unable to get OpenID Connect id token: No token received.");
    }
    else
    {
      return processScopes(idToken.get(), client, clientAuthentication);
    }
  }

  private OpenIDConnectIDToken processScopes(
      final OpenIDConnectIDToken idToken,
      final OAuth2Client client,
      final OAuth2ClientAuthentication clientAuthentication)
  {
    final Set<OAuth2Scope> processedIdTokenScopes = grantedScopeProcessorsService.processScopes(
        idToken.getScopes().scopesAsSet(),
        client,
        clientAuthentication);

    // The scopes are written only when the processed set differs from the stored one, so unchanged
    // scopes cause no update.
    if (!idToken.getScopes().scopesAsSet().equals(processedIdTokenScopes))
    {
      tokenUpdater.updateTokenScopes(idToken, processedIdTokenScopes);
    }

    // The token object is returned as it was read. This method does not apply the processed scopes
    // to it itself.
    return idToken;
  }
}
