/*
 * Looks up stored access and refresh tokens by their full token string, raises the usage count of
 * each token found, and returns it only if the validation's assignment check passes for the
 * optional client id. The public methods differ in three ways: the token type they ask the reader
 * for, whether a client id is passed to the check, and whether the token is deleted afterwards.
 * Only getAccessTokenWithoutClientIdValidation calls the deleter, and only when single-use access
 * tokens are enabled. A PersisterException from reading, updating or deleting is thrown on to the
 * caller.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenDeleter;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenReader;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenUpdater;
import com.taldezo.iam.oauth2.domain.service.validation.OAuth2TokenValidation;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public final class OAuth2LoginTokenServiceImpl implements OAuth2LoginTokenService {

  @NonNull OAuth2TokenReader tokenReader;

  @NonNull OAuth2TokenUpdater tokenUpdater;

  @NonNull OAuth2TokenDeleter tokenDeleter;

  @NonNull OAuth2TokenValidation tokenValidation;

  /**
   * When true, each access token returned by getAccessTokenWithoutClientIdValidation is removed
   * through the deleter right after lookup. The other lookups ignore this flag.
   */
  boolean singleUseAccessTokens;

  @NonNull ELogger logger;

  @Override
  public Optional<OAuth2AccessToken> getAccessTokenWithoutClientIdValidation(String tokenString) throws PersisterException {
    // An empty client id asks the assignment check to skip client matching. Invalidation runs
    // after the read and usage update, so the caller still receives the token even though it has
    // just been removed from storage.
    var oauth2Token = getActiveAccessTokenWithoutInvalidation(tokenString, Optional.empty());
    invalidateSingleUseAccessToken(oauth2Token);
    return oauth2Token;
  }

  @Override
  public Optional<OAuth2AccessToken> getAccessTokenWithoutInvalidation(final String tokenString,
                                                                       final Optional<OAuth2ClientId> clientId) throws PersisterException {
    // This delegates without invalidation, so the token stays stored whatever
    // singleUseAccessTokens is set to.
    return getActiveAccessTokenWithoutInvalidation(tokenString, clientId);
  }

  @Override
  public Optional<OAuth2RefreshToken> getRefreshTokenWithoutInvalidation(final String tokenString,
                                                                         final OAuth2ClientId clientId) throws PersisterException {
    return getActiveRefreshToken(tokenString, Optional.of(clientId));
  }

  @Override
  public Optional<OAuth2RefreshToken> getRefreshTokenWithoutInvalidationAndWithoutClientIdValidation(final String tokenString) throws PersisterException {
    return getActiveRefreshToken(tokenString, Optional.empty());
  }

  private Optional<OAuth2RefreshToken> getActiveRefreshToken(final String tokenString,
                                                             final Optional<OAuth2ClientId> clientId) throws PersisterException {
    var oauth2Token = tokenReader.getActiveTokenFromProviderWithFullTokenString(tokenString,
        OAuth2Token.OAuth2TokenType.REFRESH_TOKEN);
    // Usage is increased for every token the reader finds, before validation. A token that then
    // fails the assignment check has still been counted.
    oauth2Token.ifPresent(tokenUpdater::increaseTokenUsage);
    // The Optional client id goes to the validation unchanged. Optional.empty() is how the variant
    // without client id validation asks for the lookup. On success, map casts the token to
    // OAuth2RefreshToken.
    if (!oauth2Token.isEmpty() && tokenValidation.isValidTokenCheckAssignment(oauth2Token.get(), clientId)) {
      return oauth2Token.map(OAuth2RefreshToken.class::cast);
    } else {
      return Optional.empty();
    }
  }

  private Optional<OAuth2AccessToken> getActiveAccessTokenWithoutInvalidation(final String tokenString,
                                                                              final Optional<OAuth2ClientId> clientId) throws PersisterException {
    var oauth2Token = tokenReader.getActiveTokenFromProviderWithFullTokenString(tokenString,
        OAuth2Token.OAuth2TokenType.ACCESS_TOKEN);
    oauth2Token.ifPresent(tokenUpdater::increaseTokenUsage);
    if (!oauth2Token.isEmpty() && tokenValidation.isValidTokenCheckAssignment(oauth2Token.get(), clientId)) {
      return oauth2Token.map(OAuth2AccessToken.class::cast);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Nothing happens for an empty lookup result or when single use is disabled. Both conditions
   * must hold before removeToken runs.
   */
  private void invalidateSingleUseAccessToken(final Optional<OAuth2AccessToken> oauth2Token) throws PersisterException {
    if (oauth2Token.isPresent() && singleUseAccessTokens) {
      logger.debug("Invalidating old access token after using it");
      tokenDeleter.removeToken(oauth2Token.get());
    }
  }
}
