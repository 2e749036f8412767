/*
 * Produces UI redirect targets for an authorization server by applying injected functions to its
 * ID, one for the authorization endpoint and one for the check-session endpoint. Each call applies
 * the function again and wraps the resulting URI in a target record.
 */
package com.taldezo.iam.oauth2.domain.model.authorization;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;

import java.net.URI;
import java.util.function.Function;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OAuth2ApplicationUiSettings {
  private final Function<AuthorizationServerId, URI> authorizationUriGenerator;
  private final Function<AuthorizationServerId, URI> checkSessionUriGenerator;

  public OAuth2ApplicationUiTarget authorizationEndpointUri(AuthorizationServerId asId) {
    return new OAuth2ApplicationUiTarget(authorizationUriGenerator.apply(asId));
  }

  public OAuth2ApplicationUiTarget checkSessionEndpointUri(AuthorizationServerId asId) {
    return new OAuth2ApplicationUiTarget(checkSessionUriGenerator.apply(asId));
  }

  public record OAuth2ApplicationUiTarget(URI redirectUri) {}
}
