/*
 * Derives the OAuth 2 client redirect URI from the configured external IAM URL by resolving the
 * fixed relative path oauth2-client against it.
 */
package com.taldezo.iam.oauth2.domain.service.client;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2LegacyClientEndpointRedirectUriConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

@LogicForConfig(OAuth2LegacyClientEndpointRedirectUriConfig.class)
public class OAuth2LegacyClientEndpointRedirectUriService implements OAuth2RedirectUriService {

  private static final String OAUTH_2_CLIENT = "oauth2-client";
  private final OAuth2LegacyClientEndpointRedirectUriConfig config;

  @Inject
  public OAuth2LegacyClientEndpointRedirectUriService(OAuth2LegacyClientEndpointRedirectUriConfig config) {
    this.config = config;
  }

  @Override
  public Optional<URI> redirectUri() {
    // The trailing slash is added first so that resolve appends to the path instead of replacing
    // its last segment. A base path /iam gives /iam/oauth2-client, while without the slash it
    // would give /oauth2-client.
    return Optional.of(URI.create(Strings.CS.appendIfMissing(config.getExternalIamURL(), "/")).resolve(OAUTH_2_CLIENT));
  }
}
