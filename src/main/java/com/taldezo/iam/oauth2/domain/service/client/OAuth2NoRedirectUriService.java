/*
 * Redirect URI variant for setups without a client redirect. It takes no configuration and always
 * returns empty.
 */
package com.taldezo.iam.oauth2.domain.service.client;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2NoRedirectUriConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;

@LogicForConfig(OAuth2NoRedirectUriConfig.class)
public class OAuth2NoRedirectUriService implements OAuth2RedirectUriService {

  @Inject
  public OAuth2NoRedirectUriService() {
  }

  @Override
  public Optional<URI> redirectUri() {
    return Optional.empty();
  }
}
