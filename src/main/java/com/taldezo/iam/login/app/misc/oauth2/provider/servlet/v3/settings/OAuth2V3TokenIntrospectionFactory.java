/*
 * Assembles the token introspection service for one authorization server configuration. The token
 * manager combines several parts: a token service whose single-use behaviour comes from the
 * code-grant configuration, the user and client loaders, an integration logger and a token
 * representation taken from the logging settings. A log message appender receives its own token
 * representation together with the server identifier. The service also gets the username
 * transformer and a second integration logger.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.oauth2.introspection.AsCentricOAuth2LogMessageAppender;
import com.taldezo.iam.login.app.misc.oauth2.introspection.TokenIntrospectionServiceImpl;
import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionService;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentationFactory;
import com.taldezo.iam.oauth2.domain.model.token.introspection.OAuth2TokenIntrospectionTokenManagerImpl;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;

public final class OAuth2V3TokenIntrospectionFactory {

  /**
   * The logger and token representation are each built twice from the same inputs, once for the
   * token manager and once for the service and appender.
   */
  public static TokenIntrospectionService tokenIntrospectionService(
      final OAuth2ASConfig asConfig) {
    return new TokenIntrospectionServiceImpl(
        new OAuth2TokenIntrospectionTokenManagerImpl(
            asCentricTokenService(asConfig),
            asConfig.getUserLoader(),
            asConfig.getClientLoader(),
            IntegrationLogger.getLogger(
                TokenIntrospectionServiceImpl.class,
                asConfig.isIntegrationLogEnabled()),
            OAuth2TokenRepresentationFactory.tokenRepresentation(asConfig.getLoggingSettings())),
        new AsCentricOAuth2LogMessageAppender(
            OAuth2TokenRepresentationFactory.tokenRepresentation(asConfig.getLoggingSettings()),
            asConfig.getOAuth2ASIdentifier()),
      asConfig.getUsernameTransformer(),
            IntegrationLogger.getLogger(
                TokenIntrospectionServiceImpl.class,
                asConfig.isIntegrationLogEnabled()));
  }

  private static OAuth2LoginTokenService asCentricTokenService(final OAuth2ASConfig asConfig) {
    return OAuth2V3CodeGrantTokenManagerFactory.tokenService(asConfig, isSingleUseAccessToken(asConfig));
  }

  /**
   * Returns false when no common authorization-code grant is configured. For example, a
   * configuration with only client-credentials grants gets a token service without single-use
   * access tokens.
   */
  private static boolean isSingleUseAccessToken(final OAuth2ASConfig asConfig) {
    return asConfig
        .getOauth2Grants()
        .getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
        .map(OAuth2OidcAuthorizationCodeGrantConfig::isSingleUseAccessTokens)
        .orElse(false);
  }

  private OAuth2V3TokenIntrospectionFactory() {}
}
