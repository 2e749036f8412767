/*
 * Immutable result of a token-exchange grant, built with the Lombok builder. Because every field
 * is @NonNull, build() throws NullPointerException if the token type, lifetime, token string or
 * scope set is missing.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;

import java.time.Duration;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
public final class OAuth2TokenExchangeGrantAccessToken {

    @NonNull
    private final OAuth2TokenExchangeTokenType issuedTokenType;

    @NonNull
    private final Duration tokenLifetime;

    @NonNull
    private final String accessToken;

    @NonNull
    private final Set<OAuth2Scope> scope;
}
