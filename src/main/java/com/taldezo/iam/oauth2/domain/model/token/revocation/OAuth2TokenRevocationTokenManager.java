/*
 * Adapts the login token service and the token updater for revocation. Access and refresh tokens
 * are looked up without invalidating them and only for the requesting client ID. Actual
 * invalidation is passed to the updater. Lookup persistence errors become FailureExceptions that
 * carry the cause's message.
 */
package com.taldezo.iam.oauth2.domain.model.token.revocation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenUpdater;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.oauth2.domain.service.token.TokenRevocationTokenManager;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OAuth2TokenRevocationTokenManager implements TokenRevocationTokenManager {

    @NonNull
    private final OAuth2LoginTokenService tokenService;

    @NonNull
    private final OAuth2TokenUpdater tokenUpdater;

    @Override
    public Optional<OAuth2AccessToken> getAccessTokenWithoutInvalidation(
            final String tokenValue,
            final OAuth2ClientId clientId
    ) {
        try {
            // Unlike introspection, the requesting client's ID is passed, so the lookup is limited
            // to that client. Optional.of throws NullPointerException if clientId is null.
            return tokenService.getAccessTokenWithoutInvalidation(
                    tokenValue,
                    Optional.of(clientId)
            );
        } catch (final PersisterException e) {
            throw new FailureException("Error getting access token: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<OAuth2RefreshToken> getRefreshToken(
            final String tokenValue,
            final OAuth2ClientId clientId
    ) {
        try {
            // This variant takes the client ID directly and validates it, unlike the variant used
            // during introspection.
            return tokenService.getRefreshTokenWithoutInvalidation(
                    tokenValue,
                    clientId
            );
        } catch (final PersisterException e) {
            throw new FailureException("Error getting refresh token: " + e.getMessage(), e);
        }
    }

    @Override
    public void invalidate(final OAuth2Token token) {
        // Nothing is wrapped here, so any exception from the updater reaches the caller unchanged.
        tokenUpdater.invalidate(token);
    }
}
