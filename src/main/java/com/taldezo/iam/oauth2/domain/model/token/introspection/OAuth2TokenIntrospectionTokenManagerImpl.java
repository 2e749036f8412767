/*
 * Resolves a token value for introspection by looking it up first as an access token and then as a
 * refresh token, both without invalidating it, and then rejecting it if its client can't be loaded
 * or is locked. A persistence failure during either lookup is logged at info level and treated as
 * "not found", so a failing store gives an empty result rather than an exception. The user lookup
 * in validUser is independent of the token lookup and is passed straight to the user loader.
 */
package com.taldezo.iam.oauth2.domain.model.token.introspection;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OAuth2TokenIntrospectionTokenManagerImpl implements OAuth2TokenIntrospectionTokenManager {

    @NonNull
    private final OAuth2LoginTokenService loginTokenService;

    @NonNull
    private final OAuth2UserLoader userLoader;

    @NonNull
    private final OAuth2ClientLoader clientLoader;

    @NonNull
    private final ELogger logger;

    @NonNull
    private final OAuth2TokenRepresentation tokenRepresentation;

    @Override
    public Optional<OAuth2Token> getAccessOrRefreshTokenByTokenValue(final String tokenValue) {
        final Optional<OAuth2Token> maybeToken = findToken(tokenValue);
        if (maybeToken.isEmpty()) {
            return Optional.empty();
        }

        // The client check runs only once a token was found, because the client ID comes from the
        // token itself.
        if (!isClientValid(maybeToken.get())) {
            return Optional.empty();
        }

        return maybeToken;
    }

    /**
     * The access lookup always runs first, so a value that matches an access token never reaches
     * the refresh lookup. A persistence error there returns empty, so the refresh lookup is still
     * tried.
     */
    private Optional<OAuth2Token> findToken(final String tokenValue) {
        final var maybeAccessToken = getAccessToken(loginTokenService, tokenValue);
        if (maybeAccessToken.isPresent()) {
            return maybeAccessToken;
        }

        final var maybeRefreshToken = getRefreshToken(loginTokenService, tokenValue);
        if (maybeRefreshToken.isPresent()) {
            return maybeRefreshToken;
        }

        return Optional.empty();
    }

    private boolean isClientValid(final OAuth2Token token) {
        // An empty result here means the token's client no longer exists on the token's
        // authorization server, and the token is then refused.
        final Optional<OAuth2Client> maybeToken = clientLoader.tryLoadClient(token.getClientId());
        if (maybeToken.isEmpty()) {
            logger.debug(String.format(
                    "Client %s not found on authorization server %s",
                    LogUtil.quote(token.getClientId().id()),
                    LogUtil.quote(token.getAuthorizationServerId().id())
            ));
            return false;
        }
        // Any lock info counts as locked, whatever it contains.
        if (maybeToken.get().lockInfo().isPresent()) {
            logger.info(String.format("Client with ID %s is locked", LogUtil.quote(maybeToken.get().clientId())));
            return false;
        }
        return true;
    }

    private Optional<OAuth2Token> getAccessToken(
            final OAuth2LoginTokenService service,
            final String tokenValue
    ) {
        try {
            // The client argument is left empty here, unlike the revocation manager, which passes
            // the requesting client's ID. The map widens the subtype to OAuth2Token.
            return service
                    .getAccessTokenWithoutInvalidation(tokenValue, Optional.empty())
                    .map(OAuth2Token.class::cast);
        } catch (final PersisterException e) {
            // The value is logged through tokenRepresentation instead of being concatenated raw.
            logger.info("Error loading access token " + LogUtil.quote(tokenRepresentation.apply(tokenValue)) +
                    " from persistency: " + e.getMessage(), e);

            return Optional.empty();
        }
    }

    private Optional<OAuth2Token> getRefreshToken(
            final OAuth2LoginTokenService service,
            final String tokenValue
    ) {
        try {
            // No client ID is supplied, so the client is checked afterwards only through
            // isClientValid.
            return service
                    .getRefreshTokenWithoutInvalidationAndWithoutClientIdValidation(tokenValue)
                    .map(OAuth2Token.class::cast);
        } catch (final PersisterException e) {
            logger.info("Error loading refresh token " + LogUtil.quote(tokenRepresentation.apply(tokenValue)) +
                    " from persistency: " + e.getMessage(), e);

            return Optional.empty();
        }
    }

    @Override
    public Optional<PersistentUser> validUser(final OAuth2Token oAuth2Token) {
        return userLoader.getValidUser(oAuth2Token);
    }
}
