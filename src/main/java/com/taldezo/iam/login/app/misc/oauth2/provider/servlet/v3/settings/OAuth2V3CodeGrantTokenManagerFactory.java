/*
 * Wires the authorization code grant token managers and the login token service from AS-level and
 * grant-level configuration. Each public factory method builds its collaborators from scratch
 * through the private helpers. One manager can therefore hold separate instances of the same kind
 * of collaborator, such as a direct token deleter and another inside token validation, all sharing
 * the AS config's token data provider. The OIDC manager wraps a full OAuth 2.0 manager built from
 * the same OIDC config. Session services, session repositories and granted scope processors sit
 * behind suppliers, so a missing session repository fails only when those suppliers run, while
 * missing access token settings fail at construction.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.application.configuration.scope.OAuth2ScopeMatcherConfig;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.application.service.OAuth2GrantsSessionServiceImpl;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentationFactory;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AccessTokenSettings;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCertificateBindingConfirmationMethod;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeProcessor;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2ScopeMatcher;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsService;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsServiceImpl;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.codegrant.DefaultOAuth2CodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.DefaultOpenIDConnectCodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIDConnectCodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessAndRefreshTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessTokenGeneratorImpl;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AuthorizationCodeGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AuthorizationCodeGeneratorImpl;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenDeleter;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenUpdater;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2ClientCertificateTokenBinder;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenServiceImpl;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBinder;
import com.taldezo.iam.oauth2.domain.service.validation.OAuth2TokenValidation;
import com.taldezo.iam.oauth2.infrastructure.factory.AccessTokenClaimServiceFactory;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class OAuth2V3CodeGrantTokenManagerFactory {
  /**
   * Grant-level flags and lifetimes come from grantConfig. Shared parts come from asConfig:
   * storage, hashing, logging, binding, scope processing and user loading. Building fails with
   * FailureException if the AS config has no access token settings, because both generator helpers
   * require them.
   */
  public static OAuth2CodeGrantTokenManager oauth2CodeGrantTokenManager(
      OAuth2OidcAuthorizationCodeGrantConfig grantConfig,
      OAuth2ASConfig asConfig,
      List<UserClaimExtractor<?>> userClaimExtractors,
      OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider) {
    // The logger is named after this factory class, not after the manager it is handed to.
    IntegrationLogger logger =
        IntegrationLogger.getLogger(
            OAuth2V3CodeGrantTokenManagerFactory.class, asConfig.isIntegrationLogEnabled());
    // Two generators are supplied. One issues access plus refresh tokens using the grant's refresh
    // lifetime, the other issues access tokens only, and both read the same access token settings.
    // The grace period is passed only with single-use refresh tokens: single-use false plus a
    // configured grace period still yields Optional.empty().
    return DefaultOAuth2CodeGrantTokenManager.builder()
        .tokenReader(OAuth2V3CodeGrantSettingsFactory.tokenReader(asConfig))
        .tokenUpdater(tokenUpdater(asConfig))
        .tokenDeleter(tokenDeleter(asConfig))
        .authorizationCodeGenerator(authorizationCodeGenerator(grantConfig, asConfig))
        .accessAndRefreshTokenGenerator(
            accessAndRefreshTokenGenerator(
                grantConfig, asConfig, userClaimExtractors, staticClientAccessTokenExtensionProvider))
        .accessTokenGenerator(
            accessTokenGenerator(asConfig, userClaimExtractors, staticClientAccessTokenExtensionProvider))
        .allowEmptyScope(grantConfig.isAllowEmptyScope())
        .isGenerateRefreshToken(grantConfig.isGenerateRefreshToken())
        .isSingleUseRefreshTokens(grantConfig.isSingleUseRefreshTokens())
        .isInvalidateOldAccessTokensOnRefresh(grantConfig.isInvalidateOldAccessTokensOnRefresh())
        .gracePeriod(grantConfig.isSingleUseRefreshTokens() ? grantConfig.getGracePeriod() : Optional.empty())
        .logger(logger)
        .tokenValidation(tokenValidation(asConfig))
        .tokenBinder(tokenBinder(asConfig))
        .grantedScopeProcessorsService(grantedScopeProcessorsService(asConfig))
        .scopesToRemoveOnRefresh(scopeMatcher(asConfig.getTokenEndpoint().getScopesToRemoveOnRefresh()))
        .tokenRepresentation(OAuth2TokenRepresentationFactory.tokenRepresentation(asConfig.getLoggingSettings()))
        .userLoader(asConfig.userLoader())
        .build();
  }

  /**
   * The delegate OAuth 2.0 manager is built from the OIDC config through the common parent type.
   * The OIDC manager then gets its own reader, updater and scope processors service instead of
   * reusing the delegate's.
   */
  public static OpenIDConnectCodeGrantTokenManager oidcCodeGrantTokenManager(
      OpenIdConnectAuthorizationCodeGrantConfig grantConfig,
      OAuth2ASConfig asConfig,
      List<UserClaimExtractor<?>> userClaimExtractors,
      OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider) {
    return new DefaultOpenIDConnectCodeGrantTokenManager(
        oauth2CodeGrantTokenManager(
            grantConfig, asConfig, userClaimExtractors, staticClientAccessTokenExtensionProvider),
        OAuth2V3CodeGrantSettingsFactory.tokenReader(asConfig),
        tokenUpdater(asConfig),
        grantedScopeProcessorsService(asConfig));
  }

  /**
   * Chooses binding by the token endpoint's bind flag. When it is enabled, the result is a client
   * certificate binder using SHA-256 confirmation.
   */
  private static OAuth2TokenBinder tokenBinder(OAuth2ASConfig asConfig) {
    if (asConfig.getTokenEndpoint().isBindAccessTokens()) {
      return OAuth2ClientCertificateTokenBinder.builder()
          .confirmationMethod(OAuth2ClientCertificateBindingConfirmationMethod.SHA_256)
          .logger(
              IntegrationLogger.getLogger(
                  OAuth2ClientCertificateTokenBinder.class, asConfig.isIntegrationLogEnabled()))
          .build();
    }
    // When binding is disabled, this lambda returns an empty Optional for any authentication.
    return authentication -> Optional.empty();
  }

  /**
   * accessTokenSettings is looked up three times. Each lookup re-reads the AS config and throws
   * the same FailureException if the settings are absent. The claims service combines those
   * settings with the user claim extractors and the static client extension provider.
   */
  private static OAuth2AccessTokenGenerator accessTokenGenerator(
      OAuth2ASConfig as,
      List<UserClaimExtractor<?>> userClaimExtractors,
      OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider) {
    return OAuth2AccessTokenGeneratorImpl.builder()
        .tokenDataProvider(as.getTokenDataProvider())
        .passwordHash(as.getTokenGeneratorConfig().getPasswordHash())
        .tokenGenerator(accessTokenSettings(as).tokenGenerator())
        .claimsService(
            AccessTokenClaimServiceFactory.getClaimsService(
                accessTokenSettings(as), userClaimExtractors, staticClientAccessTokenExtensionProvider))
        .accessTokenExpiresIn(accessTokenSettings(as).tokenExpiresIn())
        .build();
  }

  /**
   * Unlike the access-only generator, this one also takes the random token generator and the
   * grant's refresh token lifetime.
   */
  private static OAuth2AccessAndRefreshTokenGenerator accessAndRefreshTokenGenerator(
      OAuth2OidcAuthorizationCodeGrantConfig grantConfig,
      OAuth2ASConfig as,
      List<UserClaimExtractor<?>> defaultUserClaimExtractors,
      OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider) {
    return OAuth2AccessAndRefreshTokenGenerator.builder()
        .tokenDataProvider(as.getTokenDataProvider())
        .accessTokenExpiresIn(accessTokenSettings(as).tokenExpiresIn())
        .accessTokenGenerator(accessTokenSettings(as).tokenGenerator())
        .claimsService(
            AccessTokenClaimServiceFactory.getClaimsService(
                accessTokenSettings(as), defaultUserClaimExtractors, staticClientAccessTokenExtensionProvider))
        .randomTokenGenerator(as.getTokenGeneratorConfig().randomTokenGenerator())
        .passwordHash(as.getTokenGeneratorConfig().getPasswordHash())
        .refreshTokenExpiresIn(grantConfig.getRefreshTokenExpiresIn())
        .build();
  }

  /**
   * Turns a missing access token format into a FailureException at wiring time, so no code grant
   * manager can be built without it.
   */
  private static OAuth2AccessTokenSettings accessTokenSettings(OAuth2ASConfig as) {
    return as.getAccessTokenSettings()
        .orElseThrow(() -> new FailureException("OAuth 2.0 Access Token Format not configured."));
  }

  /**
   * The authorization code lifetime comes from the grant config. Storage, random generation and
   * hashing come from the AS config.
   */
  private static OAuth2AuthorizationCodeGenerator authorizationCodeGenerator(
      OAuth2OidcAuthorizationCodeGrantConfig grantConfig, OAuth2ASConfig as) {
    return OAuth2AuthorizationCodeGeneratorImpl.builder()
        .tokenDataProvider(as.getTokenDataProvider())
        .randomTokenGenerator(as.getTokenGeneratorConfig().randomTokenGenerator())
        .passwordHash(as.getTokenGeneratorConfig().getPasswordHash())
        .authorizationCodeExpiresIn(grantConfig.getAuthorizationCodeExpiresIn())
        .build();
  }

  /**
   * Builds the service independently of the grant managers, with its own reader, updater, deleter
   * and validation. singleUseAccessTokens is passed through unchanged.
   */
  public static OAuth2LoginTokenService tokenService(
      OAuth2ASConfig asConfig, boolean singleUseAccessTokens) {
    return new OAuth2LoginTokenServiceImpl(
        OAuth2V3CodeGrantSettingsFactory.tokenReader(asConfig),
        tokenUpdater(asConfig),
        tokenDeleter(asConfig),
        tokenValidation(asConfig),
        singleUseAccessTokens,
        IntegrationLogger.getLogger(
            OAuth2LoginTokenServiceImpl.class, asConfig.isIntegrationLogEnabled()));
  }

  private static OAuth2TokenValidation tokenValidation(OAuth2ASConfig asConfig) {
    // Validation holds its own deleter, built the same way as the ones given to the managers and
    // the login token service.
    return new OAuth2TokenValidation(
        asConfig.getOAuth2ASIdentifier(),
        tokenDeleter(asConfig),
        IntegrationLogger.getLogger(OAuth2TokenValidation.class, asConfig.isIntegrationLogEnabled()));
  }

  private static OAuth2TokenUpdater tokenUpdater(OAuth2ASConfig asConfig) {
    return new OAuth2TokenUpdater(asConfig.getTokenDataProvider());
  }

  private static OAuth2TokenDeleter tokenDeleter(OAuth2ASConfig asConfig) {
    // The session service is passed as a supplier, so sessionService runs only when the deleter
    // calls it. A missing session repository therefore surfaces as a FailureException at that
    // point, not when the deleter is built. Each supplier call builds a fresh service.
    return new OAuth2TokenDeleter(
        asConfig.getTokenDataProvider(),
        () -> sessionService(asConfig),
        integrationLogger(asConfig),
        asConfig.getOAuth2ASIdentifier());
  }

  private static IntegrationLogger integrationLogger(OAuth2ASConfig asConfig) {
    // Named after the deleter class, since tokenDeleter is its only caller.
    return IntegrationLogger.getLogger(OAuth2TokenDeleter.class, asConfig.isIntegrationLogEnabled());
  }

  /**
   * Reads the jOOQ config and builds the repository settings once, when this method runs. The
   * repository itself is created only when the service invokes its supplier, and the AS identifier
   * is read through a method reference whenever the repository asks for it.
   */
  private static OAuth2GrantsSessionService sessionService(OAuth2ASConfig asConfig) {
    JooqConfig jooqConfig =
        asConfig
            .getSessionRepositoryConfig()
            .orElseThrow(() -> new FailureException("OAuth2 session repository is missing."))
            .jooqConfig();
    OAuth2SessionRepositorySettings settings =
        new OAuth2SessionRepositorySettings(jooqConfig, asConfig.isPersistClaimsInDatabase());
    return new OAuth2GrantsSessionServiceImpl(
        () -> new OAuth2ExtendedSessionRepositoryImpl(() -> settings, asConfig::getOAuth2ASIdentifier));
  }

  /**
   * Maps each configured scope name pattern to a matcher, keeping the config order. An empty
   * config list yields an empty list.
   */
  private static List<OAuth2ScopeMatcher> scopeMatcher(List<OAuth2ScopeMatcherConfig> configs) {
    return configs.stream()
        .map(OAuth2ScopeMatcherConfig::getScopeNamePattern)
        .map(OAuth2ScopeMatcher::new)
        .collect(Collectors.toList());
  }

  private static GrantedScopeProcessorsService grantedScopeProcessorsService(OAuth2ASConfig asConfig) {
    // Processors are supplied lazily, so the grant configs are read when the service requests
    // them, not here.
    return new GrantedScopeProcessorsServiceImpl(() -> grantedScopeProcessors(asConfig));
  }

  /**
   * Flattens the granted scope processor configs of every common code grant config returned by the
   * grants object and maps each one to its processor, keeping their order. If none are present,
   * the list is empty.
   */
  private static List<OAuth2GrantedScopeProcessor> grantedScopeProcessors(OAuth2ASConfig asConfig) {
    return asConfig
        .getOauth2Grants()
        .getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
        .stream()
        .map(OAuth2OidcAuthorizationCodeGrantConfig::getGrantedScopeProcessors)
        .flatMap(Collection::stream)
        .map(OAuth2TokenEndpointGrantedScopeProcessorConfig::processor)
        .collect(Collectors.toList());
  }

  private OAuth2V3CodeGrantTokenManagerFactory() {
    // Throwing here makes even reflective instantiation fail; the class is used only through its
    // static methods.
    throw new AssertionError();
  }
}
