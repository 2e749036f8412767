/*
 * Implements the token side of the OAuth 2.0 authorization code grant: it issues authorization
 * codes, exchanges a code for tokens, and refreshes access tokens. Each public method runs a fixed
 * chain of checks and returns an empty Optional at the first failure. Many of those failures first
 * purge the related tokens through the deleter. A request that passes has its old tokens
 * invalidated or marked through the updater, and then generateAccessAndRefreshToken builds the new
 * ones. Single-use refresh tokens add a grace-period protocol that tolerates one repeated refresh
 * and treats any further use as a replay. The fields are all final configuration and
 * collaborators, so all token state lives behind the injected persistence services.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import static com.taldezo.iam.oauth2.domain.model.token.OAuth2Token.OAuth2TokenType.REFRESH_TOKEN;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenLogMessageGenerator;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;
import com.taldezo.iam.oauth2.domain.model.token.AccessTokenInfo;
import com.taldezo.iam.oauth2.domain.model.token.AuthorizationCodeInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AuthorizationCode;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token.OAuth2TokenType;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2ScopeMatcher;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsService;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessAndRefreshTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AuthorizationCodeGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenDeleter;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenReader;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenUpdater;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBinder;
import com.taldezo.iam.oauth2.domain.service.validation.OAuth2TokenValidation;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for creating/handling the tokens for the Authorization Code Grant of OAuth 2.0.
 */

@Builder(toBuilder = true)
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class DefaultOAuth2CodeGrantTokenManager implements OAuth2CodeGrantTokenManager {

  @NonNull
  OAuth2TokenReader tokenReader;
  @NonNull
  OAuth2TokenUpdater tokenUpdater;
  @NonNull
  OAuth2TokenDeleter tokenDeleter;
  @NonNull
  OAuth2TokenValidation tokenValidation;
  @NonNull
  OAuth2TokenBinder tokenBinder;
  @NonNull
  OAuth2AuthorizationCodeGenerator authorizationCodeGenerator;
  @NonNull
  OAuth2AccessAndRefreshTokenGenerator accessAndRefreshTokenGenerator;
  @NonNull
  OAuth2AccessTokenGenerator accessTokenGenerator;
  @NonNull
  OAuth2TokenRepresentation tokenRepresentation;
  /**
   * Grace period length in seconds. Empty disables it: a single-use refresh token is then
   * invalidated as soon as it is used, and no grace-period expiry check runs during validation.
   */
  @NonNull
  Optional<Integer> gracePeriod;
  @NonNull
  GrantedScopeProcessorsService grantedScopeProcessorsService;
  /**
   * A scope on a refresh token that any of these matchers matches is left out of the access token
   * issued on refresh. An empty list keeps every scope.
   */
  @NonNull
  List<OAuth2ScopeMatcher> scopesToRemoveOnRefresh;

  /**
   * When false, both code issuance and code exchange refuse to proceed if the resulting scope set
   * is empty.
   */
  boolean allowEmptyScope;
  /**
   * Chooses between the access-and-refresh generator and the access-only generator. It also picks
   * the wording of the refresh log message.
   */
  boolean isGenerateRefreshToken;
  /**
   * Enables the replay detection and invalidation of refresh tokens in refreshAccessToken.
   */
  boolean isSingleUseRefreshTokens;
  boolean isInvalidateOldAccessTokensOnRefresh;
  @NonNull
  OAuth2UserLoader userLoader;
  @NonNull
  ELogger logger;

  /**
   * Checks scope before anything is persisted, so a refused request leaves no authorization code
   * behind.
   */
  @Override
  public Optional<RawOAuth2TokenWithHash> generateAuthorizationCode(
      AuthorizationCodeInfo authCodeInfo, SessionInfo sessionInfo
  ) throws PersisterException {
    if (!allowEmptyScope && authCodeInfo.scopes().isEmpty()) {
      logger.warn(
          LogTypes.PLUGIN_INFO,
          "OAuth2: Resulting scope is empty (user has no roles matching any requested scope), "
              + "and this is not allowed by the current settings. Cannot issue Authorization Code."
      );
      return Optional.empty();
    }
    return Optional.of(authorizationCodeGenerator.generateAndAssignAuthzCodeToken(authCodeInfo, sessionInfo));
  }

  /**
   * Checks run in order: blank input, lookup, replay, validity and user, PKCE, then redirect URI.
   * Only after all of them pass is the code consumed, and the scopes are then processed into a new
   * access token.
   */
  @Override
  public Optional<OAuth2RawAccessTokenContainer> exchangeAuthorizationCodeForAccessToken(
      String authorizationCode,
      OAuth2Client client,
      OAuth2ClientAuthentication authentication,
      Optional<String> pkceCodeVerifier,
      Optional<String> redirectUriFromRequest
  ) throws PersisterException {

    if (StringUtils.isBlank(authorizationCode)) {
      return Optional.empty();
    }

    // Inactive codes are fetched too, so that a second exchange of an already used code is found
    // and handled as a replay instead of as unknown.
    var authzCode = tokenReader
        .getActiveOrInactiveTokenFromProviderWithFullTokenString(
            authorizationCode,
            OAuth2TokenType.AUTHORIZATION_CODE
        );

    if (authzCode.isEmpty()) {
      return Optional.empty();
    }

    var code = (OAuth2AuthorizationCode) authzCode.get();

    // An inactive code is treated as a replay, and every token derived from it is purged,
    // including tokens issued by the first exchange.
    if (isReplayed(code)) {
      logger.warn(
          LogTypes.PLUGIN_INFO,
          "Trying to exchange an authorization code twice; purging all related tokens from database."
      );
      tokenDeleter.purgeRelatedTokensFromDatabase(code);
      return Optional.empty();
    }

    // A code that fails validation, belongs to another client, or whose user is no longer valid is
    // purged along with its related tokens.
    if (!validateCodeAndAssignedUser(code, client.clientId())) {
      tokenDeleter.purgeRelatedTokensFromDatabase(code);
      return Optional.empty();
    }

    // PKCE and redirect URI failures also purge the code, so a wrong verifier cannot be retried
    // against the same code.
    if (!isPkceValid(code.getPkceChallenge(), pkceCodeVerifier)) {
      tokenDeleter.purgeRelatedTokensFromDatabase(code);
      return Optional.empty();
    }
    if (!isValidRedirectUri(redirectUriFromRequest, code.getRedirectUri())) {
      tokenDeleter.purgeRelatedTokensFromDatabase(code);
      return Optional.empty();
    }

    // Invalidate used authzCode as it is exchanged for a refresh/access token now
    tokenUpdater.invalidate(code);

    // Invalidation happens before any new token is generated, so a concurrent second exchange
    // would see the code as inactive. Usage is counted as well.
    tokenUpdater.increaseTokenUsage(code);

    // User, session, client and authentication instant are carried over from the code into the new
    // tokens.
    SessionInfo session = sessionInfo(code);

    // Scopes stored on the code are passed through the configured processors, which may narrow
    // them for this client and authentication.
    var finalScopes = grantedScopeProcessorsService.processScopes(
        code.getScopes().scopesAsSet(), client, authentication
    );

    // The code has already been invalidated at this point, so refusing here leaves it unusable
    // without purging related tokens.
    if (!allowEmptyScope && finalScopes.isEmpty()) {
      logger.warn(
          LogTypes.PLUGIN_INFO,
          "OAuth2: Resulting access token scope is empty (due to the configured \"Granted Scope Processors\"), "
              + "and this is not allowed by the current settings. Cannot issue Access Token.");
      return Optional.empty();
    }

    // The new access token is bound to the client authentication used in this token request.
    AccessTokenInfo accessTokenInfo = new AccessTokenInfo(finalScopes, tokenBinder.bind(authentication));
    return generateAccessAndRefreshToken(session, accessTokenInfo);
  }

  /**
   * Converts the stored authentication instant into a Date for SessionInfo. getUserId().getValue()
   * unwraps the user id to its raw value.
   */
  private static SessionInfo sessionInfo(OAuth2Token token) {
    return new SessionInfo(
        token.getSessionId(), token.getUserId().getValue(), token.getClientId(),
        token.getAuthorizationServerId(),
        Date.from(token.getUserAuthenticationInstant())
    );
  }

  private boolean isReplayed(OAuth2AuthorizationCode code) {
    // * If the token is valid, then it exists and is the first exchange.
    // * If the token is no longer valid, either it is an actual replay, or maybe it expired,
    //   but we can not determine this now; however, we will find out later in the validation.
    return !code.isActive();
  }

  /**
   * Short-circuits, so the user is loaded only when the token itself is valid for this client.
   */
  private boolean validateCodeAndAssignedUser(OAuth2AuthorizationCode code, OAuth2ClientId clientId)
      throws PersisterException {
    return tokenValidation.isValidTokenCheckAssignment(code, Optional.of(clientId))
        && userLoader.getValidUser(code).isPresent();
  }

  /**
   * Order matters here. Validation comes first, then the usage count, then single-use handling,
   * which may detect a replay and stop. After that the old access token is cleaned up, and last
   * the new tokens are generated and logged.
   */
  @Override
  public Optional<OAuth2RawAccessTokenContainer> refreshAccessToken(
      String refreshTokenString,
      OAuth2Client client, OAuth2ClientAuthentication clientAuthentication
  )
      throws PersisterException {

    OAuth2ClientId clientId = client.clientId();
    if (StringUtils.isBlank(refreshTokenString)) {
      logTokenMessage("No Refresh Token provided.", refreshTokenString, clientId);
      return Optional.empty();
    }

    Optional<OAuth2Token> optionalRefreshToken =
        findRefreshToken(refreshTokenString);

    if (optionalRefreshToken.isEmpty()) {
      logTokenMessage("Provided Refresh Token not found; cannot refresh.", refreshTokenString, clientId);
      return Optional.empty();
    }

    // The lookup is restricted to REFRESH_TOKEN type, which this cast relies on.
    OAuth2RefreshToken refreshToken = (OAuth2RefreshToken) optionalRefreshToken.get();

    if (!validateRefreshTokenAndAssignedUser(refreshToken, clientId)) {
      logTokenMessage("Validation of Refresh Token or assigned user failed.", refreshTokenString, clientId);
      return Optional.empty();
    }

    // Usage is counted even if single-use handling below then rejects the refresh as a replay.
    tokenUpdater.increaseTokenUsage(refreshToken);


    // Replay detection must run before handleSingleUseRefresh, because it decides by whether this
    // token already carries a grace period end, and handleSingleUseRefresh may set one.
    if (isSingleUseRefreshTokens) {
      if (singleUseRefreshCleanUpWithReplayAttackDetection(refreshToken)) {
        return Optional.empty();
      }
      handleSingleUseRefresh(refreshToken);
    }

    // Only the access token linked to this refresh token is invalidated. Other access tokens of
    // the session stay active.
    if (isInvalidateOldAccessTokensOnRefresh) {
      // Cleanup of the old access token.
      Optional<OAuth2AccessToken> oldAccesstoken =
          tokenReader.getAccessTokenLinkedWithRefreshToken(refreshToken);
      if (oldAccesstoken.isPresent()) {

        logger.debug("Invalidating the previous Access Token after token refresh.");
        tokenUpdater.invalidate(oldAccesstoken.get());

      }
    }

    // A PersisterException from generation is logged with the refresh token context and then
    // rethrown unchanged to the caller.
    try {
      // Scopes matching any of the configured matchers are dropped on refresh
      var resultingScopes = refreshToken.getScopes().scopesAsSet().stream()
          .filter(isNonRefreshableScope(scopesToRemoveOnRefresh).negate())
          .collect(Collectors.toSet());

      AccessTokenInfo accessTokenInfo = new AccessTokenInfo(
          resultingScopes, tokenBinder.bind(clientAuthentication)
      );
      // sessionInfo is taken from the refresh token, so user, session and authentication instant
      // stay those of the original login.
      Optional<OAuth2RawAccessTokenContainer> rawAccessToken
          = generateAccessAndRefreshToken(sessionInfo(refreshToken), accessTokenInfo);

      OAuth2TokenLogMessageGenerator messageGenerator = new OAuth2TokenLogMessageGenerator(tokenRepresentation);

      if (isGenerateRefreshToken) {
        logger.info(
            messageGenerator.getRefreshTokenLogMessage(
                "Generated new Access and Refresh Tokens.",
                clientId, refreshTokenString, rawAccessToken
            )
        );
      } else {
        logger.info(
            messageGenerator.getRefreshTokenLogMessage(
                "Generated new Access Token.",
                clientId, refreshTokenString, rawAccessToken
            )
        );
      }
      return rawAccessToken;

    } catch (PersisterException e) {
      logTokenMessage(
          "Caught persister exception generating new Access and Refresh Token: " +
              e.getMessage(), refreshTokenString, clientId
      );
      throw e;
    }
  }


  /**
   * Like the code lookup, inactive tokens are returned too, so that
   * validateRefreshTokenAndAssignedUser can purge an inactive, invalid token.
   */
  private Optional<OAuth2Token> findRefreshToken(String refreshTokenString)
      throws PersisterException {

    Optional<OAuth2Token> token =
        tokenReader.getActiveOrInactiveTokenFromProviderWithFullTokenString(
            refreshTokenString, REFRESH_TOKEN
        );
    if (token.isPresent()) {
      return token;
    }
    return Optional.empty();
  }

  /**
   * Example: with one matcher that matches only scope "offline", the refresh scopes {read,
   * offline} give {read} after negation in refreshAccessToken.
   */
  private static Predicate<OAuth2Scope> isNonRefreshableScope(List<OAuth2ScopeMatcher> scopesToRemoveOnRefresh) {
    return scope -> scopesToRemoveOnRefresh.stream()
        .anyMatch(matcher -> matcher.matches(scope));
  }

  /**
   * Builds a new message generator for each call. No access token is passed, so the message
   * describes only the refresh token and client.
   */
  private void logTokenMessage(String message, String refreshToken, OAuth2ClientId clientId) {
    OAuth2TokenLogMessageGenerator messageGenerator = new OAuth2TokenLogMessageGenerator(tokenRepresentation);
    logger.info(messageGenerator
        .getRefreshTokenLogMessage(
            message, clientId, refreshToken, Optional.empty()));
  }

  /**
   * Returns false in three cases. Failed validation purges related tokens only if the token is
   * also inactive, so an active token presented by the wrong client is kept. An invalid user
   * always purges. An expired grace period only invalidates the token.
   */
  private boolean validateRefreshTokenAndAssignedUser(OAuth2RefreshToken refreshToken, OAuth2ClientId clientId)
      throws PersisterException {
    if (!tokenValidation.isValidTokenCheckAssignment(refreshToken, Optional.of(clientId))) {
      if (!refreshToken.isActive()) {
        // token is invalid and inactive, so remove it (it won't be possible to use anymore)
        tokenDeleter.purgeRelatedTokensFromDatabase(refreshToken);
      }
      return false;
    }

    if (userLoader.getValidUser(refreshToken).isEmpty()) {
      tokenDeleter.purgeRelatedTokensFromDatabase(refreshToken);
      return false;
    }
    if (!gracePeriod.isEmpty()) {
      if (refreshToken.isGracePeriodExpired()) {
        // grace period expired, invalidate the refresh token (it won't be possible to use anymore)
        logger.info("Invalidating the current Refresh Token because the grace period is expired.");
        tokenUpdater.invalidate(refreshToken);
        return false;
      }
    }
    return true;
  }

  /**
   * Handles the other active Refresh Tokens of the same session for single-use Refresh Tokens.
   * If the given Refresh Token has a grace period end set, the other tokens are checked for replay attacks;
   * otherwise, all other active Refresh Tokens are invalidated.
   *
   * @return true if a replay attack was detected
   */
  private boolean singleUseRefreshCleanUpWithReplayAttackDetection(OAuth2RefreshToken refreshToken)
      throws PersisterException {
    // Fetches the session's other still-active refresh tokens. Normally these are the ones
    // produced by earlier refreshes of this token.
    List<OAuth2RefreshToken> otherRefreshTokens = tokenReader.getOtherActiveRefreshTokensWithSameSession(refreshToken);
    if (refreshToken.getGracePeriodEnd().isPresent()) {
      return gracePeriodCleanUpWithReplayAttackDetection(otherRefreshTokens);
    }

    otherRefreshTokens.forEach(tokenUpdater::invalidate);
    return false;
  }

  /**
   * Handles a refresh repeated within the grace period. No other token is fine. More than one
   * other token, or an other token whose access token has been used, counts as a replay and purges
   * the session. Exactly one unused token is invalidated together with its access token so that a
   * fresh pair can be issued.
   */
  private boolean gracePeriodCleanUpWithReplayAttackDetection(
      List<OAuth2RefreshToken> otherActiveRefreshTokens
  )
      throws PersisterException {
    if (otherActiveRefreshTokens.isEmpty()) {
      return false;
    }

    // Purging through this first token, and not through each token, relies on the deleter removing
    // the whole related session.
    OAuth2RefreshToken otherRefreshToken = otherActiveRefreshTokens.getFirst();

    if (otherActiveRefreshTokens.size() > 1) {
      logger.warn(LogTypes.PLUGIN_INFO,
          "Inconsistent state: too many (" + otherActiveRefreshTokens.size() + ")"
              + " other, active Refresh Tokens found for this OAuth 2.0 session."
              + " Replay attack detected, deleting OAuth 2.0 session."
      );

      tokenDeleter.purgeRelatedTokensFromDatabase(otherRefreshToken);

      return true;
    }

    tokenUpdater.invalidate(otherRefreshToken);

    Optional<OAuth2AccessToken> maybeOtherAccessToken =
        tokenReader.getAccessTokenLinkedWithRefreshToken(otherRefreshToken);

    if (maybeOtherAccessToken.isPresent()) {
      OAuth2Token otherAccessToken = maybeOtherAccessToken.get();
      // Any usage of the access token issued by the earlier refresh means that result was actually
      // used, so a second refresh of the same token is treated as a replay.
      if (otherAccessToken.getTotalUsages() != 0) {
        logger.warn(
            LogTypes.PLUGIN_INFO,
            "Obsolete (due to another refresh within grace period) Refresh Token with used Access Token found."
                + " Replay attack detected, deleting OAuth 2.0 session."
        );
        tokenDeleter.purgeRelatedTokensFromDatabase(otherAccessToken);

        return true;
      }
      logger.info("Refresh within grace period. The tokens of the last refresh will be invalidated "
          + "and a new one will be generated.");
      // The earlier refresh's access token was never used, so it is simply invalidated and
      // replaced.
      tokenUpdater.invalidate(otherAccessToken);
    }
    return false;
  }

  /**
   * With a grace period the used token stays active until the period ends, so a client that lost
   * the response can retry. Without one it is invalidated at once.
   */
  private void handleSingleUseRefresh(OAuth2RefreshToken refreshToken) {
    if (gracePeriod.isPresent()) {
      setGracePeriodIfNecessary(refreshToken, gracePeriod.get());
    } else {
      // with new Refresh Token, we want to invalidate this too, as Refresh Tokens are single-use now
      logger.debug("Invalidating the previous Refresh Token after using it because the grace period is disabled.");
      tokenUpdater.invalidate(refreshToken);
    }
  }

  /**
   * Only the first use of a refresh token sets the end. Later uses within the period find it set
   * and leave it unchanged, so the window is never extended.
   */
  private void setGracePeriodIfNecessary(OAuth2RefreshToken refreshToken, int gracePeriodSeconds) {
    if (refreshToken.getGracePeriodEnd().isPresent()) {
      return; // grace period already set (can have only one refresh during grace period)
    }

    Date currentGracePeriodEndDate = calculateGracePeriodEndDate(refreshToken, gracePeriodSeconds);

    logger.debug("Grace period enabled for Refresh Token: setting the grace period end to '"
        + currentGracePeriodEndDate + "'.");

    tokenUpdater.setGracePeriod(refreshToken, currentGracePeriodEndDate);
  }

  private Date calculateGracePeriodEndDate(OAuth2RefreshToken refreshToken, int gracePeriodSeconds) {
    // Multiplying by 1000L makes the arithmetic long, so large second counts do not overflow int.
    // Example: 30 seconds gives now plus 30000 ms. If the token expires 10 seconds from now, the
    // end is capped to that expiry.
    Date currentGracePeriodEndDate = new Date(System.currentTimeMillis() + gracePeriodSeconds * 1000L);
    Optional<Date> validityEndDate = refreshToken.getExpiry().map(Date::from);
    if (validityEndDate.isPresent() && currentGracePeriodEndDate.after(validityEndDate.get())) {
      logger.debug("The calculated grace period end (" + currentGracePeriodEndDate
          + ") is after the Refresh Token validity end ("
          + validityEndDate.get()
          + "). The grace period will be capped to the validity end date.");
      currentGracePeriodEndDate = validityEndDate.get();
    }
    return currentGracePeriodEndDate;
  }

  /**
   * Both branches always return a present Optional. The Optional return type lets callers pass on
   * the empty results of earlier checks through the same type.
   */
  private Optional<OAuth2RawAccessTokenContainer> generateAccessAndRefreshToken(
      SessionInfo session, AccessTokenInfo accessTokenInfo
  )
      throws PersisterException {
    if (isGenerateRefreshToken) {
      return Optional.of(
          accessAndRefreshTokenGenerator.generateAndAssignAccessAndRefreshToken(session, accessTokenInfo));
    }

    return Optional.of(accessTokenGenerator.generateAndAssignAccessToken(session, accessTokenInfo));
  }

  /**
   * A code issued without a PKCE challenge passes whatever the request contains. A code issued
   * with one requires a verifier that the challenge's verify accepts.
   */
  private boolean isPkceValid(
      Optional<PkceCodeChallenge> pkceChallenge, Optional<String> pkceVerifier
  ) {
    if (pkceChallenge.isEmpty()) {
      return true;
    }

    if (pkceVerifier.isEmpty()) {
      logger.warn(LogTypes.PLUGIN_INFO,
          "PKCE activated, but token request does not contain a PKCE verifier");
      return false;
    }

    if (!pkceChallenge.get().verify(pkceVerifier.get())) {
      logger.warn(LogTypes.PLUGIN_INFO,
          "PKCE verifier does not match the PKCE challenge");
      return false;

    }
    logger.debug("PKCE " + pkceChallenge.get().getChallengeMethod() + " challenge verified successfully.");
    return true;
  }

  /**
   * Checks that the redirect URI of the token exchange request is the same as the one of the authorization request.
   *
   * @param redirectUriFromRequest parameter from client request
   * @param expectedRedirectUri    redirect URI from authorization session
   * @return true if validation is ok
   */
  private boolean isValidRedirectUri(Optional<String> redirectUriFromRequest, Optional<String> expectedRedirectUri) {
    //They should be the same
    if (!redirectUriFromRequest.equals(expectedRedirectUri)) {
      // Optional.equals treats two empty values as equal, so a request without redirect URI passes
      // only when the authorization request stored none. N/A in the log marks whichever side is
      // absent.
      logger.warn(LogTypes.PLUGIN_INFO,
          "Redirect URI from token exchange request: "
              + LogUtil.logSafeQuote(redirectUriFromRequest.orElse("N/A"))
              + " does not match redirect_uri from previous authorization request: "
              + LogUtil.logSafeQuote(expectedRedirectUri.orElse("N/A"))
      );
      return false;
    }
    return true;
  }
}
