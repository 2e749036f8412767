/*
 * Builds the REST UI OAuth 2 client redirect URI by resolving the fixed relative path
 * ui/app/oauth2/client against the configured external IAM URL.
 */
package com.taldezo.iam.oauth2.domain.service.client;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RestUiClientRedirectUriConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

@LogicForConfig(OAuth2RestUiClientRedirectUriConfig.class)
public class OAuth2RestUIRedirectUriService implements OAuth2RedirectUriService {

  private static final String REST_UI_OAUTH_APP_CLIENT_PATH = "ui/app/oauth2/client";

  private final OAuth2RestUiClientRedirectUriConfig config;


  @Inject
  public OAuth2RestUIRedirectUriService(OAuth2RestUiClientRedirectUriConfig config) {
    this.config = config;
  }

  @Override
  public Optional<URI> redirectUri() {
    // Appending a missing slash keeps the last segment of the base path. A base path /iam becomes
    // /iam/ui/app/oauth2/client, and a base that already ends in a slash is left unchanged.
    return Optional.of(URI.create(Strings.CS.appendIfMissing(config.getExternalIamURL(), "/")).resolve(REST_UI_OAUTH_APP_CLIENT_PATH));
  }
}
