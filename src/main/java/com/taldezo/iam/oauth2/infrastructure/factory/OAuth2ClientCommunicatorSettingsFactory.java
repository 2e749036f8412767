/*
 * Builds the endpoint, client and request settings a plain OAuth 2.0 client communicator uses,
 * reading them from the SSO flow client settings and the redirect URI service.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoFlowClientSettings;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicatorSettings;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicatorSettingsImpl;
import com.taldezo.iam.oauth2.domain.service.client.OAuth2RedirectUriService;

import java.net.URI;

public final class OAuth2ClientCommunicatorSettingsFactory
{
  private OAuth2ClientCommunicatorSettingsFactory()
  {
  }

  public static OAuth2ClientCommunicatorSettings initCommunicatorSettings(OAuth2SsoFlowClientSettings config,
                                                                          OAuth2RedirectUriService redirectUriService)
  {
    // The authorization and token endpoint URIs are suppliers, so URI.create parses the configured
    // URL only when the value is asked for. A malformed URL therefore throws
    // IllegalArgumentException at that moment, not while these settings are built. The pushed
    // authorization request endpoint is read lazily as well, while the redirect URI and the code
    // exchange method's logic() are resolved here.
    return OAuth2ClientCommunicatorSettingsImpl.builder()
                                               .clientId(OAuth2ClientId.oAuth2ClientId(config.getClientId()))
                                               .redirectURI(redirectUriService.redirectUri())
                                               .authorizationEndpointURI(() -> URI.create(config.getAuthorizationEndpointURL()))
                                               .pushedAuthorizationRequestEndpointURI(config::getPushedAuthorizationRequestEndpointURL)
                                               .tokenEndpointURI(() -> URI.create(config.getTokenEndpointURL()))
                                               .clientCredentials(config.getClientCredentials())
                                               .scopeToRequest(config.getScopesToRequest())
                                               .authorizationCodeExchangeRequestMethod(config.getAccessTokenRequestMethod().logic())
                                               .pkceChallengeMethod(config.pkceChallengeMethod())
                                               .build();
  }
}
