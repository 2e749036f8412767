/*
 * Builds the grant settings and the client loader for one authorization server configuration.
 * grantSettings gathers several things into a DefaultOAuth2GrantSettings: the integration-log,
 * client-credentials and token-exchange flags, the optional code-grant settings, and suppliers for
 * the UI redirect URIs. clientLoader puts a static-clients loader and a persisted-clients loader,
 * in that order, into a SequentialOAuth2ClientLoader, and leaves out whichever one is not
 * configured. Static loaders are cached per configuration object and dropped when a configuration
 * is activated, while persisted loaders are built anew on each call. Each static client is mapped
 * from its configuration into an OAuth2ClientImpl, with an HTTP client and a JWS verifier factory
 * built at that point.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsVerifierImpl;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.common.domain.service.jwt.signature.JwsVerifierFactory;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.login.app.infrastructure.service.oauth2.clients.OAuth2ClientRepositoryClientLoader;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2PersistedClientConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientsConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.configuration.ui.OAuth2ApplicationUiConfig;
import com.taldezo.iam.oauth2.domain.model.authorization.DefaultOAuth2GrantSettings;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ApplicationUiSettings;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2GrantSettings;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientImpl;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientPublicKeyProvider;
import com.taldezo.iam.oauth2.domain.model.client.locales.EmptyLocalizedAttribute;
import com.taldezo.iam.oauth2.domain.model.client.locales.MapBasedLocalizedAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2StaticClientLoader;
import com.taldezo.iam.plugin.api.event.ConfigurationActivationNotifier;
import com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2.EncryptionProviderWithLegacySupport;
import com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2.OAuth2TechClientRepositoryFactory;
import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("UnstableApiUsage")
public final class OAuth2V3GrantSettingsFactory {

  /**
   * Guava weakKeys compares keys by identity, so two equal but distinct configuration objects get
   * separate loaders. An entry also disappears once its configuration object is garbage collected.
   */
  private static final Map<OAuth2ASConfig, OAuth2ClientLoader> STATIC_CLIENT_LOADERS =
      new MapMaker().weakKeys().makeMap();

  // Cached static client loaders are discarded whenever a configuration is activated.
  static {
    // Once the map is cleared, the next clientLoader call for any configuration rebuilds its
    // static clients through computeIfAbsent.
    ConfigurationActivationNotifier.registerCallback(STATIC_CLIENT_LOADERS::clear);
  }

  private OAuth2V3GrantSettingsFactory() {}

  /**
   * Only values that are present reach the builder. Code-grant settings are set only when
   * configured, and the client-credentials flag is set to true only when that grant exists;
   * otherwise it stays at the builder's default.
   */
  public static OAuth2GrantSettings grantSettings(final OAuth2ASConfig asConfig) {
    final var builder =
        DefaultOAuth2GrantSettings.builder()
            .isIntegrationLogEnabled(asConfig.isIntegrationLogEnabled());
    codeGrantSettings(asConfig).ifPresent(builder::codeGrantSettings);
    // map turns a null grants configuration into an empty Optional, so the client-credentials
    // check below is simply skipped.
    final Optional<OAuth2GrantsAndEndpointsConfig> oauth2Grants =
        Optional.of(asConfig).map(OAuth2ASConfig::getOauth2Grants);
    // The lambda ignores the grant configuration itself; only its presence matters.
    oauth2Grants
        .flatMap(OAuth2GrantsAndEndpointsConfig::getClientCredentialsGrant)
        .ifPresent(
            isClientCredentialsGrantConfigured ->
                builder.isClientCredentialsGrantConfigured(true));
    builder.isTokenExchangeGrantConfigured(asConfig.getTokenExchangeGrantConfig().isPresent());
    builder.applicationUiSettings(applicationUiSettings(asConfig));
    return builder.build();
  }

  /**
   * Absent loaders are dropped by Optional::stream. For example, with only persisted clients
   * configured the list holds one loader, and with neither configured the sequential loader
   * receives an empty list.
   */
  public static OAuth2ClientLoader clientLoader(final OAuth2ASConfig asConfig) {
    final var asIdentifier =
        AuthorizationServerId.authorizationServerId(asConfig.getIdentifier().getIdentifier());
    return new SequentialOAuth2ClientLoader(
        Stream.of(
                staticClientsLoader(asConfig, asIdentifier), persistedClientsLoader(asConfig, asIdentifier))
            .flatMap(Optional::stream)
            .collect(Collectors.toList()));
  }

  /**
   * Nothing here is cached. Every call creates a new repository and loader, unlike the
   * static-clients path.
   */
  private static Optional<OAuth2ClientLoader> persistedClientsLoader(OAuth2ASConfig asConfig, AuthorizationServerId asIdentifier) {
    return asConfig.getPersistedClients().map(c ->persistentClientsLoader(c, asIdentifier));
  }

  /**
   * The repository gets the client repository's jOOQ configuration and an encryption provider
   * built from its cipher and storage-encryption settings. The empty-scope flag is passed through
   * unchanged.
   */
  private static OAuth2ClientLoader persistentClientsLoader(OAuth2PersistedClientConfig c, AuthorizationServerId asIdentifier) {
    return new OAuth2ClientRepositoryClientLoader(
      c.isEmptyScopeAttributeInterpretedAsAllScopesAllowed(),
      OAuth2TechClientRepositoryFactory.createRepository(
        c.getClientRepository().jooqConfig(),
        new EncryptionProviderWithLegacySupport(c.getClientRepository().getCipher(), c.getClientRepository().getStorageEncryptionConfig())),
      asIdentifier
    );
  }

  /**
   * The key is the asConfig instance. The first call for that instance fixes the clients and
   * identifier, and later calls return the same loader until the cache is cleared.
   */
  private static Optional<OAuth2ClientLoader> staticClientsLoader(
    final OAuth2ASConfig asConfig, final AuthorizationServerId asIdentifier) {
    return asConfig
        .getStaticClients()
        .map(
            staticClientsConfig ->
                STATIC_CLIENT_LOADERS.computeIfAbsent(
                    asConfig, config -> staticClientsLoader(staticClientsConfig, asIdentifier)));
  }

  private static OAuth2ClientLoader staticClientsLoader(
      final OAuth2StaticClientsConfig staticClientsConfig,
      final AuthorizationServerId asIdentifier) {
    // Each entry of the static client configuration becomes one client, in configuration order.
    final List<OAuth2Client> staticClients =
        staticClientsConfig.getStaticClients().stream()
            .map(config -> toStaticClient(asIdentifier, config))
            .collect(Collectors.toList());
    return new OAuth2StaticClientLoader(staticClients);
  }

  /**
   * A null client name becomes a localized attribute with no per-locale values, and a null secret
   * becomes an empty Optional. Duplicate always-granted scopes and redirect URIs collapse into
   * sets. The HTTP client is created now, while the loader is being built, not when a request is
   * made.
   */
  private static OAuth2ClientImpl toStaticClient(
      final AuthorizationServerId asIdentifier, final OAuth2StaticClientConfig config) {
    return OAuth2ClientImpl.builder()
        .authorizationServerId(asIdentifier)
        .clientId(config.getClientId())
        .clientName(
            new MapBasedLocalizedAttribute(
                Optional.ofNullable(config.getClientName()), Map.of()))
        .additionalInfo(EmptyLocalizedAttribute.emptyLocalizedAttribute())
        .clientSecret(Optional.ofNullable(config.getClientSecret()).map(OAuth2ClientSecret::new))
        .clientCertificates(config.oauth2ClientCertificates())
        .allowedScopes(config.allowedScopes())
      .alwaysGrantedScopes(config.getAlwaysGrantedScopes().stream().map(OAuth2Scope::of).collect(Collectors.toSet()))
      .redirectUris(Set.copyOf(config.getRedirectUris()))
        .backChannelLogoutUri(config.getBackChannelLogoutUri())
        .httpClient(config.getHttpClient().map(OAuth2V3GrantSettingsFactory::initHttpClient))
        .lockInfo(Optional.empty())
        .jwsVerifierFactory(jwsVerifierFactory(config))
      .pkceCodeChallengeMethod(config.getPkceCodeChallengeMethodOverride().getPkceCodeChallengeMethod())
        .build();
  }

  /**
   * Checked security and I/O errors are rethrown as FailureException carrying the cause's message.
   * The exception propagates out of computeIfAbsent, so no loader is cached for that
   * configuration.
   */
  private static HttpClient initHttpClient(HttpClientConfig httpClientConfig) {
    try {
      return httpClientConfig.createHttpClientForDomainClasses();
    } catch (GeneralSecurityException | IOException e) {
      throw new FailureException("Could not initialize HTTP client: " + e.getMessage(), e);
    }
  }

  /**
   * A public key provider takes precedence; the JWKS validator is consulted only when no provider
   * is configured. With neither, the client has no verifier factory.
   */
  private static Optional<JwsVerifierFactory> jwsVerifierFactory(
      final OAuth2StaticClientConfig config) {
    return config.getClientPublicKeyProvider()
        .map(OAuth2V3GrantSettingsFactory::jwsVerifierFactoryFromPublicKeyProvider)
        .or(
            () ->
                config
                    .getJwksSignatureValidator()
                    .map(OAuth2V3GrantSettingsFactory::jwsVerifierFactoryFromJwksValidator));
  }

  /**
   * The key is looked up by the key id in each JWT's header. When the provider has no key for that
   * id, the result is empty.
   */
  private static JwsVerifierFactory jwsVerifierFactoryFromPublicKeyProvider(OAuth2ClientPublicKeyProvider publicKeyProvider) {
    return jwt ->
        publicKeyProvider
            .getKeyFor(jwt.header().keyId())
            .map(JwsVerifierImpl::forPublicKey);
  }

  private static JwsVerifierFactory jwsVerifierFactoryFromJwksValidator(JwksSignatureValidator jwksSignatureValidator) {
    return jwt -> JwtSignatureVerifierImpl.jwksVerifier(jwt, jwksSignatureValidator);
  }

  /**
   * Settings exist only when a common OAuth2-or-OIDC authorization-code grant is configured. Both
   * the plain and the OIDC grant configurations are then passed on, either of which may be empty.
   */
  private static Optional<OAuth2CodeGrantSettings> codeGrantSettings(OAuth2ASConfig asConfig) {
    final OAuth2GrantsAndEndpointsConfig endpointsConfig = asConfig.getOauth2Grants();
    if (endpointsConfig.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig().isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(
        OAuth2V3CodeGrantSettingsFactory.initCodeGrantSettings(
            endpointsConfig.getOAuth2AuthorizationCodeGrant(),
            endpointsConfig.getOIDCAuthorizationCodeGrant(),
            asConfig));
  }

  /**
   * The method references bind applicationUi now but read the redirect URIs only when the settings
   * call them.
   */
  private static OAuth2ApplicationUiSettings applicationUiSettings(final OAuth2ASConfig asConfig) {
    final OAuth2ApplicationUiConfig applicationUi = asConfig.getApplicationUi();
    return new OAuth2ApplicationUiSettings(
        applicationUi::authorizationEndpointRedirectUri,
        applicationUi::checkSessionEndpointRedirectUri);
  }
}
