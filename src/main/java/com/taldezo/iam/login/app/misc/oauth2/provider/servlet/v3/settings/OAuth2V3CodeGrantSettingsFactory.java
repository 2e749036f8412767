/*
 * Turns optional OAuth 2.0 and OpenID Connect authorization code grant configurations into one
 * code grant settings object. initCodeGrantSettings creates a single client loader and shares it
 * between the OAuth 2.0 and OIDC parser settings, and each of these is built only when its config
 * is present. OIDC parser settings wrap a complete OAuth 2.0 parser settings built from the same
 * OIDC config, plus OIDC handler settings that need a configured issuer. Pushed authorization
 * request settings come from the OAuth 2.0 config first and fall back to the OIDC config.
 * tokenReader is a separate public helper that the token manager factory reuses.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2AuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2AuthorizationEndpointMode;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.DefaultOAuth2CodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.DefaultOAuth2CodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.DefaultOAuth2CodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.DefaultOpenIDConnectCodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.DefaultOpenIDConnectCodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIDConnectCodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIDConnectCodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentationFactory;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ParSettings;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2AsCentricRedirectUriVerifier;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenReader;

import java.util.Optional;

public final class OAuth2V3CodeGrantSettingsFactory {
  private OAuth2V3CodeGrantSettingsFactory() {}

  /**
   * Either config may be empty, and an empty one leaves that mode's parser settings Optional
   * empty. Example: if only oidcConfig is present, oauthParserSettings is empty and
   * oidcParserSettings is set. PAR settings then come from the OIDC config with mode OIDC,
   * provided it configures pushed authorization requests.
   */
  public static OAuth2CodeGrantSettings initCodeGrantSettings(
      Optional<OAuth2AuthorizationCodeGrantConfig> oauth2Config,
      Optional<OpenIdConnectAuthorizationCodeGrantConfig> oidcConfig,
      OAuth2ASConfig asConfig) {
    // client loader is required for OAuth2AsCentricRedirectUriVerifier
    OAuth2ClientLoader clientLoader = OAuth2V3GrantSettingsFactory.clientLoader(asConfig);

    return DefaultOAuth2CodeGrantSettings.builder()
        .oauthParserSettings(oauth2Config.map(c -> oauth2RequestParserSettings(c, asConfig, clientLoader)))
        .oidcParserSettings(oidcConfig.map(c -> oidcParserSettings(c, asConfig, clientLoader)))
        .parSettings(oauth2ParSettings(oauth2Config, oidcConfig))
        .build();
  }

  private static Optional<OAuth2ParSettings> oauth2ParSettings(
      Optional<OAuth2AuthorizationCodeGrantConfig> oauth2Config,
      Optional<OpenIdConnectAuthorizationCodeGrantConfig> oidcConfig) {
    // At most one PAR settings value results. An OAuth 2.0 config with pushed authorization
    // requests wins, with mode OAUTH2. The OIDC config is consulted only otherwise. Example: an
    // OAuth 2.0 config without PAR plus an OIDC config with PAR gives mode OIDC. With no PAR in
    // either config, the result is empty.
    return oauth2Config.flatMap(config -> oauth2ParSettings(config, OAuth2AuthorizationEndpointMode.OAUTH2))
        .or(() -> oidcConfig.flatMap(config -> oauth2ParSettings(config, OAuth2AuthorizationEndpointMode.OIDC)));
  }

  /**
   * Takes the common parent type so both grant configs share this path. The mode is stored next to
   * the request URI lifetime and the repository.
   */
  private static Optional<OAuth2ParSettings> oauth2ParSettings(
      OAuth2OidcAuthorizationCodeGrantConfig grantConfig, OAuth2AuthorizationEndpointMode mode) {
    return grantConfig
        .getPushedAuthorizationRequests()
        .map(parConfig -> new OAuth2ParSettings(parConfig.getRequestUriLifetime(), mode, parConfig.getRepository()));
  }

  /**
   * OIDC configs also pass through here, so they carry the same redirect URI requirement and
   * verifier as plain OAuth 2.0. The require-redirect-URI flag is set both on the parser and on
   * its nested handler settings, from the same config value.
   */
  private static OAuth2CodeGrantRequestParserSettings oauth2RequestParserSettings(
      OAuth2OidcAuthorizationCodeGrantConfig config,
      OAuth2ASConfig asConfig,
      OAuth2ClientLoader clientLoader) {
    return DefaultOAuth2CodeGrantRequestParserSettings.builder()
        .isRequireRedirectUri(config.isRequireRedirectURI())
        .requestHandlerSettings(oauth2RequestHandlerSettings(config, asConfig))
        .redirectUriVerifier(new OAuth2AsCentricRedirectUriVerifier(clientLoader))
        .build();
  }

  private static OAuth2CodeGrantRequestHandlerSettings oauth2RequestHandlerSettings(
      OAuth2OidcAuthorizationCodeGrantConfig config, OAuth2ASConfig asConfig) {
    return DefaultOAuth2CodeGrantRequestHandlerSettings.builder()
        .isIntegrationLogEnabled(asConfig.isIntegrationLogEnabled())
        .isRequireRedirectUri(config.isRequireRedirectURI())
        .build();
  }

  /**
   * The OIDC parser embeds the full OAuth 2.0 parser settings built from the OIDC config. As a
   * result, the OAuth-level redirect URI rules apply to OIDC requests as well.
   */
  private static OpenIDConnectCodeGrantRequestParserSettings oidcParserSettings(
      OpenIdConnectAuthorizationCodeGrantConfig config,
      OAuth2ASConfig asConfig,
      OAuth2ClientLoader clientLoader) {
    return DefaultOpenIDConnectCodeGrantRequestParserSettings.builder()
        .oauthSettings(oauth2RequestParserSettings(config, asConfig, clientLoader))
        .oidcRequestHandlerSettings(openIDConnectRequestHandlerSettings(config, asConfig))
        .build();
  }

  private static OpenIDConnectCodeGrantRequestHandlerSettings openIDConnectRequestHandlerSettings(
      OpenIdConnectAuthorizationCodeGrantConfig grantConfig, OAuth2ASConfig asConfig) {
    // The OAuth handler settings are built again here rather than shared with the parser settings.
    // Both come from the same config, so they hold the same flags.
    return DefaultOpenIDConnectCodeGrantRequestHandlerSettings.builder()
        .oauthSettings(oauth2RequestHandlerSettings(grantConfig, asConfig))
        .isIntegrationLogEnabled(asConfig.isIntegrationLogEnabled())
        .claimIssuer(issuerFromAsConfig(asConfig))
        .build();
  }

  /**
   * Fails fast while settings are built: an OIDC config without an issuer id throws
   * IllegalStateException. Plain OAuth 2.0 settings never reach this method.
   */
  private static Issuer issuerFromAsConfig(OAuth2ASConfig asConfig) {
    return asConfig
        .getIssuerId()
        .orElseThrow(
            () -> new IllegalStateException("Issuer must be configured for metadata/discovery endpoint."));
  }

  /**
   * Assembles a token reader from the AS config's token data provider, password hash and AS
   * identifier. Logging uses the integration log flag and the configured token representation.
   * Each call returns a new reader.
   */
  public static OAuth2TokenReader tokenReader(OAuth2ASConfig asConfig) {
    return new OAuth2TokenReader(
        asConfig.getTokenDataProvider(),
        asConfig.getTokenGeneratorConfig().getPasswordHash(),
        IntegrationLogger.getLogger(OAuth2TokenReader.class, asConfig.isIntegrationLogEnabled()),
        OAuth2TokenRepresentationFactory.tokenRepresentation(asConfig.getLoggingSettings()),
        asConfig.getOAuth2ASIdentifier());
  }
}
