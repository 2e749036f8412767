/*
 * Supplies the OAuth 2 client redirect URI by parsing the configured redirect URI string exactly
 * as it is written.
 */
package com.taldezo.iam.oauth2.domain.service.client;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2CustomClientEndpointRedirectUriConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;

@LogicForConfig(OAuth2CustomClientEndpointRedirectUriConfig.class)
public class OAuth2CustomClientEndpointRedirectUriService implements OAuth2RedirectUriService {

  private final OAuth2CustomClientEndpointRedirectUriConfig config;

  @Inject
  public OAuth2CustomClientEndpointRedirectUriService(OAuth2CustomClientEndpointRedirectUriConfig config) {
    this.config = config;
  }

  @Override
  public Optional<URI> redirectUri() {
    // URI.create throws IllegalArgumentException for a malformed value. When parsing succeeds, the
    // result is never empty, unlike the no-redirect variant.
    return Optional.of(URI.create(config.getRedirectUri()));
  }
}
