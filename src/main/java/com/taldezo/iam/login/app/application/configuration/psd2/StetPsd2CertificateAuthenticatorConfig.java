/*
 * Plugin configuration that holds an authorization server reference and the certificate settings,
 * and delegates each authentication to a newly built StetPsd2CertificateAuthenticator. All
 * collaborators of that authenticator are derived from the referenced authorization server, looked
 * up in the configuration context on every call. If the server is not configured, or it lacks
 * client credentials grant settings, an AuthenticatorException is thrown instead of a failure
 * result. That happens even for authorization code tokens, because the client credentials reader
 * is always built.
 */
package com.taldezo.iam.login.app.application.configuration.psd2;

import com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.KnownAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.login.app.misc.configuration.OAuth2AuthorizationServersConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3ClientCredentialsGrantSettingsFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3CodeGrantTokenManagerFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3GrantSettingsFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.service.clientcredentialsgrant.OAuth2ClientCredentialsGrantTokenReader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationContextField;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@PluginLicenseRestriction(moduleAffiliation = "PSD2STET")
@Groups(groupSequence = "Basic Settings", openGroups = "Basic Settings")
@Plugin(
    displayName = "STET PSD2 Authenticator",
    description = "Authenticator for STET PSD2 Access Tokens / Client Certificates."
        + " The resulting authenticated technical client (TPP) will contain the following elements:"
        + "<ul><li>The subject's organizationIdentifier (TPP) of the client certificate as the username.</li>"
        + "<li>The access token's scopes as roles (<b>MUST</b> be restricted accordingly in the "
        + "authorization server configuration)</li><li>For authorization code grants, the user (PSU) that has "
        + "granted the TPP access. Available in the context data as \"PSU_ID\"</li></ul>"
        + "<p>Further constraints will be validated:<ul>"
        + "<li>The used client certificate (QWAC) for the TLS connection will be validated according to the"
        + " configuration.</li>"
        + "<li>The access token must belong to the same technical client as the client certificate.</li></ul>")
@NoArgsConstructor
@Getter
public final class StetPsd2CertificateAuthenticatorConfig extends Psd2CertificateAuthenticator {

  /**
   * Same key value as the authenticator's PSU_ID constant, matching the plugin description.
   */
  static final String PSU_ID_CONTEXT_DATA_KEY = "PSU_ID";

  /**
   * Required identifier, resolved against the configuration context on each authentication rather
   * than once at setup.
   */
  @GroupProperty(groupIdentifier = "Basic Settings")
  @PluginProperty(displayName = "OAuth 2.0 Authorization Server Reference",
      description = "The reference to the authorization server (v3) that was used to generate the access token. "
          + "The authorization server must be configured in the top-level settings in the Loginapp "
          + "or else the authentication will fail.",
      optional = false)
  private OAuth2ASIdentifierConfig authorizationServerIdentifier;

  /**
   * Marked to receive the configuration context, which authorizationServer() needs to find the
   * referenced server.
   */
  @ConfigurationContextField
  private ConfigurationContext context;

  @Builder
  private StetPsd2CertificateAuthenticatorConfig(boolean checkValidityPeriod,
      List<CertificateStatusChecker> certStatusCheckers,
      OAuth2ASIdentifierConfig authorizationServerIdentifier) {
    super(checkValidityPeriod, certStatusCheckers);
    this.authorizationServerIdentifier = authorizationServerIdentifier;
  }

  /**
   * Building a new authenticator per call means changes to the referenced server's settings take
   * effect on the next authentication.
   */
  @Override
  public AuthenticationResult authenticate(AuthenticationSession authenticationSession, Credential credentials)
      throws AuthenticatorException {
    return this.logic().authenticate(authenticationSession, credentials);
  }

  @Override
  public AuthPluginContextValue authPluginClassContextValue() {
    return KnownAuthPluginContextValue.knownAuthPluginContextValue(
        "com.taldezo.iam.login.app.internal.application.configuration.psd2.StetPsd2CertificateAuthenticatorConfig"
    );
  }

  /**
   * Each helper resolves the authorization server again, so one build performs several lookups
   * against the context. Any one of them can throw AuthenticatorException and abort the build.
   */
  private StetPsd2CertificateAuthenticator logic() throws AuthenticatorException {
    return StetPsd2CertificateAuthenticator.builder()
        .checkValidityPeriod(this.isCheckValidityPeriod())
        .certStatusCheckers(this.getCertStatusCheckers())
        .tokenService(this.tokenService())
        .userLoader(this.authorizationServer().userLoader())
        .clientCredentialsGrantTokenReader(this.clientCredentialsTokenReader())
        .clientLoader(this.clientLoader())
        .build();
  }

  /**
   * The integration log setting is taken from the same authorization server as the grant settings.
   */
  private OAuth2ClientCredentialsGrantTokenReader clientCredentialsTokenReader() throws AuthenticatorException {
    return OAuth2V3ClientCredentialsGrantSettingsFactory.clientCredentialsGrantTokenReader(
        this.clientCredentialsGrantConfig(),
        this.authorizationServer().isIntegrationLogEnabled());
  }

  private OAuth2ClientLoader clientLoader() throws AuthenticatorException {
    return OAuth2V3GrantSettingsFactory.clientLoader(this.authorizationServer());
  }

  /**
   * Single-use access tokens change how the token service treats authorization code grant tokens,
   * so the flag is read from the server's grant settings.
   */
  private OAuth2LoginTokenService tokenService() throws AuthenticatorException {
    return OAuth2V3CodeGrantTokenManagerFactory.tokenService(this.authorizationServer(),
        this.isSingleUseAccessTokens());
  }

  /**
   * Defaults to false when the server has no authorization code grant configuration.
   */
  private boolean isSingleUseAccessTokens() throws AuthenticatorException {
    return this.endpointConfig()
        .getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
        .map(OAuth2OidcAuthorizationCodeGrantConfig::isSingleUseAccessTokens)
        .orElse(false);
  }

  /**
   * The configured identifier is wrapped as an AuthorizationServerId before the lookup. A missing
   * server fails with "Referenced authorization server is not configured".
   */
  private OAuth2ASConfig authorizationServer() throws AuthenticatorException {
    return OAuth2AuthorizationServersConfig
        .getASConfigById(AuthorizationServerId.authorizationServerId(this.authorizationServerIdentifier.getIdentifier()),
            this.context)
        .orElseThrow(() -> new AuthenticatorException("Referenced authorization server is not configured"));
  }

  /**
   * Unlike the authorization code settings, these are mandatory, so a server without a client
   * credentials grant makes every authentication throw.
   */
  private OAuth2ClientCredentialsGrantConfig clientCredentialsGrantConfig() throws AuthenticatorException {
    return this.endpointConfig()
        .getClientCredentialsGrant()
        .orElseThrow(() -> new AuthenticatorException("Client credentials grant settings not configured."));
  }

  /**
   * The grants and endpoints section of the freshly resolved authorization server, shared by both
   * grant-setting lookups.
   */
  private OAuth2GrantsAndEndpointsConfig endpointConfig() throws AuthenticatorException {
    return this.authorizationServer().getOauth2Grants();
  }
}
