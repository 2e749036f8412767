/*
 * Holds an authorization code's scopes, optional client-supplied redirect URI and optional PKCE
 * code challenge.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record AuthorizationCodeInfo(
  @NonNull Set<OAuth2Scope> scopes,
  @NonNull Optional<String> redirectUriFromClient,
  @NonNull
  Optional<PkceCodeChallenge> pkceCodeChallenge) {
}
