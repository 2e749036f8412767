package com.taldezo.iam.oauth2.domain.model.authorization;

/** The mode of the authorization endpoint: plain OAuth2 or OpenID Connect. */
public enum OAuth2AuthorizationEndpointMode {
  OAUTH2,
  OIDC
}
