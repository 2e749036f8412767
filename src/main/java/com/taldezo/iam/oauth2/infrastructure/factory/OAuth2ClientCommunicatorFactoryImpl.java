/*
 * Builds the plain OAuth 2.0 client communicator for a configured SSO flow client. The injected
 * client settings are kept, and each initCommunicator call uses them to create one HTTP client
 * that is shared by every resource request logic and by the communicator itself. The parser, the
 * resource request logics and the communicator each get their own integration logger tied to the
 * settings' logging flag. Endpoint and request settings come from
 * OAuth2ClientCommunicatorSettingsFactory, and checked security or I/O failures during
 * construction surface as FailureException.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoFlowClientSettings;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicator;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicatorFactory;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicatorImpl;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientParserImpl;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientResourceRequestLogic;
import com.taldezo.iam.oauth2.domain.service.client.OAuth2RedirectUriService;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.security.GeneralSecurityException;

@LogicForConfig(OAuth2SsoFlowClientSettings.class)
public final class OAuth2ClientCommunicatorFactoryImpl implements OAuth2ClientCommunicatorFactory
{
  /**
   * Captured once at construction; every communicator built by this factory reads from this same
   * settings instance.
   */
  private final OAuth2SsoFlowClientSettings config;

  @Inject
  public OAuth2ClientCommunicatorFactoryImpl(OAuth2SsoFlowClientSettings config)
  {
    this.config = config;
  }

  @Override
  public OAuth2ClientCommunicator initCommunicator(OAuth2RedirectUriService redirectUriService)
  {
    return initCommunicator(config, redirectUriService);
  }

  private static OAuth2ClientCommunicator initCommunicator(OAuth2SsoFlowClientSettings clientSettings, OAuth2RedirectUriService redirectUriService)
  {
    try
    {
      // Created before the builder chain so that the same instance is passed to each resource
      // request logic and to httpClientInstance; if creation throws, nothing else is built.
      HttpClient httpClient = clientSettings.getHttpClient().createHttpClientForDomainClasses();
      // Client authentication is handed over as a method reference, so
      // getTokenEndpointAuthentication runs whenever the communicator invokes it rather than once
      // here. Resource request logics keep the order of getResourceRequests.
      return OAuth2ClientCommunicatorImpl.builder()
                                         .logger(loggerFor(OAuth2ClientCommunicatorImpl.class, clientSettings))
                                         .parser(OAuth2ClientParserImpl.builder().logger(loggerFor(OAuth2ClientParserImpl.class, clientSettings)).build())
                                         .resourceRequests(clientSettings.getResourceRequests()
                                                                         .stream()
                                                                         .map(resourceConfig -> resourceConfig.logic(loggerFor(
                                                                                                                                OAuth2ClientResourceRequestLogic.class,
                                                                                                                                clientSettings),
                                                                                                                     httpClient))
                                                                         .toList())
                                         .tokenRequestClientSecretProcessor(clientSettings::getTokenEndpointAuthentication)
                                         .tokenRepresentation(clientSettings.tokenRepresentation())
                                         .settings(OAuth2ClientCommunicatorSettingsFactory.initCommunicatorSettings(clientSettings, redirectUriService))
                                         .httpClientInstance(httpClient)
                                         .build();
    }
    catch(GeneralSecurityException | IOException e)
    {
      // Wraps both checked exception kinds so callers of initCommunicator see only the unchecked
      // FailureException, with the original cause kept.
      throw new FailureException("Failed to initialize OAuth 2.0 http client.", e);
    }
  }

  @Nonnull
  private static IntegrationLogger loggerFor(Class<?> clazz, OAuth2SsoFlowClientSettingsBase clientSettings)
  {
    // Whether integration logging is on comes from the client settings, so all loggers of one
    // communicator share that flag.
    return IntegrationLogger.getLogger(clazz, clientSettings.isIntegrationLogEnabled());
  }
}
