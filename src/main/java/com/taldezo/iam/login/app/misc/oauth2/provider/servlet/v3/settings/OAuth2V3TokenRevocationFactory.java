/*
 * Builds the token revocation service and the client authentication service for the revocation
 * endpoint. The revocation service combines a token manager, separate access-token and
 * refresh-token invalidation logic, an integration logger and the token representation. The token
 * manager is made of the code-grant token service and a token updater over the configuration's
 * token data provider. Each invalidation logic comes from its strategy configuration applied to a
 * newly created token invalidation manager. Client authentication is returned as a lambda that
 * builds a new authentication service, limited to the configured method, for every payload.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.application.configuration.revocation.OAuth2TokenRevocationConfig;
import com.taldezo.iam.oauth2.application.service.authentication.DefaultOAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationService;
import com.taldezo.iam.oauth2.application.service.token.revocation.OAuth2TokenRevocationServiceImpl;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.DefaultOAuth2AuthenticationVerifierSource;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationLogic;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationStrategyConfig;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationTokenManager;
import com.taldezo.iam.oauth2.domain.model.token.revocation.AsCentricTokenInvalidationTokenManager;
import com.taldezo.iam.oauth2.domain.model.token.revocation.OAuth2TokenRevocationClientSecretAuthenticationVerifier;
import com.taldezo.iam.oauth2.domain.model.token.revocation.OAuth2TokenRevocationTokenManager;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2TokenRevocationClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenUpdater;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;

import java.util.List;

public final class OAuth2V3TokenRevocationFactory {
  /**
   * Each tokenInvalidation call creates its own invalidation manager, so the access and refresh
   * logic never share one instance.
   */
  public static OAuth2TokenRevocationService tokenRevocationService(
      final OAuth2ASConfig asConfig,
      final OAuth2TokenRevocationConfig revocationConfig) {
    return OAuth2TokenRevocationServiceImpl.builder()
        .tokenManager(revocationManager(asConfig))
        .accessTokenInvalidation(
            tokenInvalidation(asConfig, revocationConfig.getAccessTokenInvalidationStrategy()))
        .refreshTokenInvalidation(
            tokenInvalidation(asConfig, revocationConfig.getRefreshTokenInvalidationStrategy()))
        .logger(
            IntegrationLogger.getLogger(
                OAuth2TokenRevocationServiceImpl.class,
                asConfig.isIntegrationLogEnabled()))
        .tokenRepresentation(asConfig.tokenRepresentation())
        .build();
  }

  /**
   * Used for both the access-token and the refresh-token strategy. The strategy object decides
   * which logic to build around the manager it is given.
   */
  private static TokenInvalidationLogic tokenInvalidation(final OAuth2ASConfig asConfig, TokenInvalidationStrategyConfig accessTokenInvalidationStrategy) {
    return accessTokenInvalidationStrategy.getLogic(tokenInvalidationManager(asConfig));
  }

  /**
   * The authentication method is read once, when this service is created. Later changes to the
   * endpoint configuration object are not picked up.
   */
  public static OAuth2TokenRevocationClientAuthenticationService<OAuth2ClientAuthenticationPayload>
      authenticationService(
          final OAuth2ASConfig asConfig,
          final OAuth2TokenRevocationConfig endpoint,
          final OAuth2ReportingService reportingService) {
    final ClientAuthenticationMethod clientAuthenticationMethod =
        endpoint.getClientAuthenticationMethod();
    // Every authorization calls clientLoader again. This reuses the cached static-clients loader
    // but creates a new persisted-client repository each time. The allowed-method list holds
    // exactly one entry, the same method given to the verifier.
    return authenticationPayload ->
        new DefaultOAuth2ClientAuthenticationService(
                new OAuth2TokenRevocationClientSecretAuthenticationVerifier(
                    new DefaultOAuth2AuthenticationVerifierSource(
                        OAuth2V3GrantSettingsFactory.clientLoader(asConfig)),
                    clientAuthenticationMethod),
                List.of(clientAuthenticationMethod),
                reportingService)
            .authorize(authenticationPayload);
  }

  /**
   * The token reader comes from the code-grant settings factory for the same configuration.
   */
  private static TokenInvalidationTokenManager tokenInvalidationManager(final OAuth2ASConfig asConfig) {
    return new AsCentricTokenInvalidationTokenManager(OAuth2V3CodeGrantSettingsFactory.tokenReader(asConfig));
  }

  /**
   * The token service is configured the same way as for introspection, with single-use access
   * tokens decided below.
   */
  private static OAuth2TokenRevocationTokenManager revocationManager(final OAuth2ASConfig asConfig) {
    return new OAuth2TokenRevocationTokenManager(
        OAuth2V3CodeGrantTokenManagerFactory.tokenService(asConfig, isSingleUseAccessToken(asConfig)),
        new OAuth2TokenUpdater(asConfig.getTokenDataProvider()));
  }

  /**
   * Returns false unless a common authorization-code grant is configured and that grant enables
   * single-use access tokens.
   */
  private static boolean isSingleUseAccessToken(final OAuth2ASConfig asConfig) {
    return asConfig
        .getOauth2Grants()
        .getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
        .map(OAuth2OidcAuthorizationCodeGrantConfig::isSingleUseAccessTokens)
        .orElse(false);
  }

  private OAuth2V3TokenRevocationFactory() {}
}
