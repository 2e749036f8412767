/*
 * Pairs an access token's scopes with its optional token binding.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

public record AccessTokenInfo(
  @NonNull Set<OAuth2Scope> scopes,
  @NonNull Optional<OAuth2TokenBinding> tokenBinding) {}
