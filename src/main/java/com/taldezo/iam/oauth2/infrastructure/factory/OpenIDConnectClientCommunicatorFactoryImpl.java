/*
 * Builds an OpenID Connect client communicator, adding ID token resources, a parser with signature
 * and extra claim validation, and OIDC-specific request settings to the plain OAuth 2.0 setup.
 * Client settings and the plugin config-to-logic converter are injected as providers and fetched
 * on each initCommunicator call. One HTTP client is created per call and shared by every resource
 * request logic and by the communicator. Parser settings and communicator settings come from their
 * own factories, both reading the same settings and redirect URI service, and checked security or
 * I/O failures become FailureException.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.application.configuration.claims.ClaimsValidatorConfig;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.oauth2.application.configuration.OpenIDConnectSsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.application.configuration.client.AbstractOAuth2RemoteResourceConfig;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicator;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicatorFactory;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientResourceRequestLogic;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectClientCommunicatorImpl;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectClientParserImpl;
import com.taldezo.iam.oauth2.domain.service.client.OAuth2RedirectUriService;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteResource;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.stream.Collectors;

@LogicForConfig(OpenIDConnectSsoFlowClientSettingsBase.class)
public final class OpenIDConnectClientCommunicatorFactoryImpl implements OAuth2ClientCommunicatorFactory
{
  /**
   * Held as a Provider rather than a value, so the settings are fetched at each initCommunicator
   * call instead of being fixed at construction.
   */
  private final Provider<OpenIDConnectSsoFlowClientSettingsBase> config;
  /**
   * Resolves custom authorization request parameter configs into value providers; it is passed on
   * to the communicator settings factory.
   */
  private final Provider<PluginConfigToLogic> toLogic;

  @Inject
  public OpenIDConnectClientCommunicatorFactoryImpl(
    Provider<OpenIDConnectSsoFlowClientSettingsBase> config,
    Provider<PluginConfigToLogic> toLogic
  )
  {
    this.config = config;
    this.toLogic = toLogic;
  }

  @Override
  public OAuth2ClientCommunicator initCommunicator(OAuth2RedirectUriService redirectUriService)
  {
    // Both providers are read here, once per call, and that one result feeds every part of the
    // communicator built below.
    return initCommunicator(config.get(), redirectUriService, toLogic.get());
  }

  private static OAuth2ClientCommunicator initCommunicator(OpenIDConnectSsoFlowClientSettingsBase clientSettings,
                                                           OAuth2RedirectUriService redirectUriService,
                                                           PluginConfigToLogic toLogic)
  {
    try
    {
      // Created before the builder so that the same client reaches getResourceRequests and
      // httpClientInstance.
      HttpClient httpClient = clientSettings.getHttpClient().createHttpClientForDomainClasses();
      // The parser settings factory throws FailureException when the redirect URI is absent. That
      // exception is unchecked and is not caught below, so it propagates unchanged.
      return OpenIDConnectClientCommunicatorImpl.openIdConnectBuilder()
                                                .idTokenResources(getIdTokenResourceList(clientSettings))
                                                .logger(loggerFor(OpenIDConnectClientCommunicatorImpl.class, clientSettings))
                                                .parser(buildParser(clientSettings, redirectUriService))
                                                .resourceRequests(getResourceRequests(clientSettings, httpClient))
                                                .tokenRequestClientSecretProcessor(clientSettings::getTokenEndpointAuthentication)
                                                .tokenRepresentation(clientSettings.tokenRepresentation())
                                                .settings(OpenIDConnectClientCommunicatorSettingsFactory.initCommunicatorSettings(clientSettings,
                                                                                                                                 redirectUriService,
                                                                                                                                 toLogic))
                                                .httpClientInstance(httpClient)
                                                .build();
    }
    catch(GeneralSecurityException | IOException e)
    {
      // Keeps the cause; callers of initCommunicator see only the unchecked FailureException.
      throw new FailureException("Failed to initialize OICD http client.", e);
    }
  }

  @Nonnull
  private static List<OAuth2RemoteResource> getIdTokenResourceList(OpenIDConnectSsoFlowClientSettingsBase clientSettings)
  {
    // Each configured ID token resource is turned into its OAuth2RemoteResource in configuration
    // order; an empty configuration gives an empty list.
    return clientSettings.getIdTokenResources()
                         .stream()
                         .map(AbstractOAuth2RemoteResourceConfig::resource)
                         .collect(Collectors.toList());
  }

  private static OpenIDConnectClientParserImpl buildParser(OpenIDConnectSsoFlowClientSettingsBase clientSettings,
                                                           OAuth2RedirectUriService redirectUriService)
  {
    // The signature validator is passed as a method reference, so getSignatureValidator is called
    // whenever the parser needs it. Each additional claims validator config, by contrast, is
    // turned into its logic now.
    return OpenIDConnectClientParserImpl.openIdConnectBuilder()
                                        .logger(loggerFor(OpenIDConnectClientParserImpl.class, clientSettings))
                                        .signatureValidator(clientSettings::getSignatureValidator)
                                        .additionalClaimValidators(clientSettings.getAdditionalClaimValidators()
                                                                                 .stream()
                                                                                 .map(ClaimsValidatorConfig::getLogic)
                                                                                 .collect(Collectors.toList()))
                                        .settings(OpenIDConnectClientParserSettingsFactory.initParserSettings(clientSettings, redirectUriService))
                                        .build();
  }

  @Nonnull
  private static List<OAuth2ClientResourceRequestLogic> getResourceRequests(OpenIDConnectSsoFlowClientSettingsBase clientSettings,
                                                                           HttpClient httpClient)
  {
    // Each resource request logic gets a logger named after OAuth2ClientResourceRequestLogic and
    // the shared HTTP client, so all of them send through one client.
    return clientSettings.getResourceRequests()
                         .stream()
                         .map(resourceConfig -> resourceConfig.logic(loggerFor(OAuth2ClientResourceRequestLogic.class, clientSettings),
                                                                     httpClient))
                         .toList();
  }

  @Nonnull
  private static IntegrationLogger loggerFor(Class<?> clazz, OpenIDConnectSsoFlowClientSettingsBase clientSettings)
  {
    // Logging is switched by the client settings' integration log flag.
    return IntegrationLogger.getLogger(clazz, clientSettings.isIntegrationLogEnabled());
  }
}
