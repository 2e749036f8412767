/*
 * Looks up the OpenID Connect session-management settings of one authorization server and passes
 * only its debug flag to the UI. The lookup chains Optionals, so any missing step yields an empty
 * result.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.settings.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;

import jakarta.inject.Inject;

import java.util.Optional;

public final class OAuth2UiService {

  /**
   * Empty when no authorization server configs are bound, in which case every lookup returns
   * empty.
   */
  private final Optional<OAuth2AsConfigsSpec> oAuth2AsCentricConfigSpec;

  @Inject
  public OAuth2UiService(Optional<OAuth2AsConfigsSpec> oAuth2AsCentricConfigSpec) {
    this.oAuth2AsCentricConfigSpec = oAuth2AsCentricConfigSpec;
  }

  public Optional<OpenIdConnectSessionManagementSettings> getOpenIdConnectCheckSessionUiSettings(
      AuthorizationServerId authorizationServerId) {

    // Empty if the config set is absent, if no server matches the given id, or if that server has
    // no session-management section.
    return oAuth2AsCentricConfigSpec
        .flatMap(c -> c.findOAuth2AuthorizationServerConfigSpec(authorizationServerId))
        .flatMap(OAuth2AuthorizationServerConfigSpec::getOpenIDConnectSessionManagement)
        .map(
            m -> {
              return new OpenIdConnectSessionManagementSettings(m.isDebug());
            });
  }
}
