package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;

import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

/**
 * The ID token information.
 *
 * @param scopes               The {@code Scope}s.
 * @param nonce                The {@code nonce}.
 * @param acr                  The {@code acr} parameter.
 * @param userAgentSessionId   The user's OIDC session ID.
 */
public record IdTokenInfo(
        @NonNull Set<OAuth2Scope> scopes,
        @NonNull Optional<String> nonce,
        @NonNull Optional<OpenIdConnectAcrValue> acr,
        @NonNull Optional<OidcUserAgentSessionId> userAgentSessionId
) {
}
