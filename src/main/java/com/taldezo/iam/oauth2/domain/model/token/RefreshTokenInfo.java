package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Set;

import lombok.NonNull;

/**
 * Wraps a scope set and a reference to the linked access token of a refresh token.
 */
public record RefreshTokenInfo(@NonNull Set<OAuth2Scope> scopes, @NonNull LinkedTokenReference accessTokenReference) {
}
