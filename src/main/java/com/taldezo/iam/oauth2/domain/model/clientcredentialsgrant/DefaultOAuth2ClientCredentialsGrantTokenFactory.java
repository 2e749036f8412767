/*
 * Issues client-credentials access tokens as signed JWTs. `issueAccessToken` first narrows the
 * requested scopes through the granted-scope service, then builds the claims, signs them, wraps
 * the result in a token object and logs it. One instant read from the time provider stamps both
 * the JWT claims and the token object, so their issue and expiry times agree. A signing failure
 * surfaces as a `FailureException`.
 */
package com.taldezo.iam.oauth2.domain.model.clientcredentialsgrant;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCredentialsGrantAccessToken;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBinder;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;
import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

/** Default implementation of {@link OAuth2ClientCredentialsGrantTokenFactory}. */
public final class DefaultOAuth2ClientCredentialsGrantTokenFactory implements OAuth2ClientCredentialsGrantTokenFactory {
  /**
   * Claim that carries the granted scope names.
   */
  private static final String SCOPE_CLAIM = "scope";
  /**
   * Claim that carries the token binding; it is added only when the binder returns a binding.
   */
  private static final String CONFIRMATION_CLAIM = "cnf";

  private final ELogger logger;
  private final OAuth2TokenRepresentation tokenRepresentation;
  private final GrantedScopeProcessorsService grantedScopeProcessorsService;
  private final JwtSigner signer;
  private final TimeProvider timeProvider;
  /**
   * Added to the issue instant to get the expiry; with one hour and an issue time of 10:00, both
   * the `exp` claim and `expiresAt` are 11:00.
   */
  private final Duration accessTokenLifeTime;
  /**
   * When empty, `null` is handed to the claims builder's `issuer`.
   */
  private final Optional<String> issuer;
  private final List<String> audience;
  private final OAuth2TokenBinder tokenBinder;

  /**
   * The time provider, issuer and audience may be null here; they default to a real clock, an
   * empty `Optional` and an empty list, so later code never null-checks them.
   */
  @Builder
  private DefaultOAuth2ClientCredentialsGrantTokenFactory(
      @NonNull ELogger logger,
      @NonNull OAuth2TokenRepresentation tokenRepresentation,
      @NonNull GrantedScopeProcessorsService grantedScopeProcessorsService,
      @NonNull JwtSigner signer,
      @Nullable TimeProvider timeProvider,
      @NonNull Duration accessTokenLifeTime,
      @Nullable Optional<String> issuer,
      @Nullable List<String> audience,
      @NonNull OAuth2TokenBinder tokenBinder) {
    this.logger = logger;
    this.tokenRepresentation = tokenRepresentation;
    this.grantedScopeProcessorsService = grantedScopeProcessorsService;
    this.signer = signer;
    this.timeProvider = timeProvider == null ? new RealTimeProvider() : timeProvider;
    this.accessTokenLifeTime = accessTokenLifeTime;
    this.issuer = Objects.requireNonNullElseGet(issuer, Optional::empty);
    this.audience = Objects.requireNonNullElseGet(audience, List::of);
    this.tokenBinder = tokenBinder;
  }

  @Override
  public OAuth2ClientCredentialsGrantAccessToken issueAccessToken(
      OAuth2Client client,
      com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication
          authentication,
      Set<OAuth2Scope> requestedScopeValues) {
    // The token carries only the scopes this service returns, not the raw request.
    Set<OAuth2Scope> scopeValues =
        grantedScopeProcessorsService.processScopes(requestedScopeValues, client, authentication);
    return generateAccessToken(client, scopeValues, authentication);
  }

  /**
   * Runs only after signing succeeds. The token string is passed through `tokenRepresentation`
   * rather than logged directly, and the expiry is printed as a local date-time in the JVM's
   * default zone, with no offset.
   */
  private void logAccessToken(OAuth2ClientCredentialsGrantAccessToken accessToken, OAuth2Client client) {
    logger.info(
        "OAuth 2.0 Client Credentials Grant Access Token issued: \n"
            + "client: "
            + LogUtil.logSafeQuote(client.clientId())
            + "\n"
            + "token: "
            + tokenRepresentation.apply(accessToken.getTokenString())
            + "\n"
            + "expiration date: "
            + DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                ZonedDateTime.ofInstant(
                    accessToken.getExpiresAt().toInstant(), ZoneId.systemDefault())));
  }

  private OAuth2ClientCredentialsGrantAccessToken generateAccessToken(
      OAuth2Client client,
      Set<OAuth2Scope> scopeValues,
      com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication authentication) {
    // Read once and reused for the claims and the token object, so the two cannot drift apart.
    Instant now = timeProvider.getCurrentInstant();
    JwtClaimsSet jwtClaimsSet = generateJWT(client, scopeValues, authentication, now);
    try {
      // The token object is built and logged only if signing returns; on `JwtSignerException`
      // nothing is logged and the exception is wrapped in a `FailureException`.
      JsonWebSignatureToken jws = signer.sign(jwtClaimsSet);
      OAuth2ClientCredentialsGrantAccessToken accessToken = OAuth2ClientCredentialsGrantAccessToken.builder()
          .issuedTo(client.clientId())
          .issuedAt(Date.from(now))
          .expiresAt(Date.from(now.plus(accessTokenLifeTime)))
          .scopeValues(scopeValues)
          .tokenString(jws.tokenString())
          .build();
      logAccessToken(accessToken, client);
      return accessToken;
    } catch (JwtSignerException e) {
      throw new FailureException(e);
    }
  }

  private JwtClaimsSet generateJWT(
      OAuth2Client client,
      Set<OAuth2Scope> scopeValues,
      com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication authentication,
      Instant now) {
    // The JWT ID is a fresh 27-character alphanumeric random string, the subject is the client's
    // id, and the scopes go in as names.
    JWTClaimsSet.Builder jwtClaimSetBuilder = new JWTClaimsSet.Builder()
        .jwtID(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(27))
        .subject(client.clientId().id())
        .issueTime(Date.from(now))
        .expirationTime(Date.from(now.plus(accessTokenLifeTime)))
        .issuer(issuer.orElse(null))
        .audience(audience)
        .claim(SCOPE_CLAIM, OAuth2Scope.convertToScopeNames(scopeValues));
    // The binder decides from the client authentication whether a binding applies. If it does,
    // `cnf` holds a one-entry map from the binding method to its proof.
    tokenBinder
        .bind(authentication)
        .ifPresent(
            binding ->
                jwtClaimSetBuilder.claim(CONFIRMATION_CLAIM, Map.of(binding.getMethod(), binding.getProof())));
    // The Nimbus claims set's `toString` gives its JSON, which is re-read into the project's own
    // `JwtClaimsSet` type for the signer.
    String claims = jwtClaimSetBuilder.build().toString();
    return JwtClaimsSet.of(claims);
  }
}
