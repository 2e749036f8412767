/*
 * Revokes a token value for a client by first trying it as an access token and then as a refresh
 * token. A match is expanded by the matching invalidation logic into the tokens to invalidate. The
 * token manager invalidates each of them, and one audit entry records the count and the user. A
 * value that matches neither kind ends silently after the debug log.
 */
package com.taldezo.iam.oauth2.application.service.token.revocation;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationService;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationLogic;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.service.token.TokenRevocationTokenManager;

import java.util.Collection;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class OAuth2TokenRevocationServiceImpl implements OAuth2TokenRevocationService {

    @NonNull
    private final TokenRevocationTokenManager tokenManager;
    @NonNull
    private final OAuth2TokenRepresentation tokenRepresentation;
    @NonNull
    private final TokenInvalidationLogic accessTokenInvalidation;
    @NonNull
    private final TokenInvalidationLogic refreshTokenInvalidation;
    @NonNull
    private final ELogger logger;

    @Override
    public void revoke(final String aTokenValue, OAuth2ClientId aClientId) {

        // The value is logged only through the representation function, never raw.
        logger.debug("Trying to revoke OAuth 2.0 Token: " + tokenRepresentation.apply(aTokenValue));

        // Access tokens are checked first and the method returns once one is revoked, so the
        // refresh token lookup never runs for the same value.
        final Optional<OAuth2AccessToken> accessToken = accessToken(aTokenValue, aClientId);
        if (accessToken.isPresent()) {
            invalidateAccessToken(accessToken.get());
            logger.info("Revoked OAuth 2.0 Access Token: " + tokenRepresentation.apply(aTokenValue));
            return;
        }

        // When this is also empty, nothing is invalidated and neither an info nor an audit entry
        // is written.
        final Optional<OAuth2RefreshToken> refreshToken = refreshToken(aTokenValue, aClientId);
        if (refreshToken.isPresent()) {
            invalidateRefreshToken(refreshToken.get());
            logger.info("Revoked OAuth 2.0 Refresh Token: " + tokenRepresentation.apply(aTokenValue));
        }
    }

    private Optional<OAuth2AccessToken> accessToken(String aTokenValue, OAuth2ClientId aClientId) {
        return tokenManager.getAccessTokenWithoutInvalidation(aTokenValue, aClientId);
    }

    private void invalidateAccessToken(OAuth2AccessToken aAccessToken) {
        // The invalidation logic decides which tokens go with this access token; if it returns an
        // empty collection, nothing is invalidated and nothing is audited.
        final Collection<OAuth2Token> tokensToInvalidate = accessTokenInvalidation.tokens(aAccessToken);
        // The user id's value is what the audit message reports as the user name.
        invalidate(tokensToInvalidate, aAccessToken.getUserId().getValue());
    }

    private Optional<OAuth2RefreshToken> refreshToken(String aTokenValue, OAuth2ClientId aClientId) {
        return tokenManager.getRefreshToken(aTokenValue, aClientId);
    }

    private void invalidateRefreshToken(OAuth2RefreshToken aRefreshToken) {
        final Collection<OAuth2Token> tokensToInvalidate = refreshTokenInvalidation.tokens(aRefreshToken);
        invalidate(tokensToInvalidate, aRefreshToken.getUserId().getValue());
    }

    /**
     * Every token is invalidated before the audit entry is written, and the count is the
     * collection size, so two tokens give "Revoked 2 OAuth 2.0 Token(s) for user ..." while none
     * give no entry.
     */
    private void invalidate(final Collection<OAuth2Token> aTokensToInvalidate, String aUserName) {
        for (final OAuth2Token token : aTokensToInvalidate) {
            tokenManager.invalidate(token);
        }
        if (!aTokensToInvalidate.isEmpty()) {
            auditLog(aUserName, aTokensToInvalidate.size());
        }
    }

    private static void auditLog(final String aUserName, final int aNumberOfTokens) {
        // The user name is passed through LogUtil.quote before it is placed in the message.
        AuditLogger.log(OAuth2TokenRevocationServiceImpl.class,
                String.format("Revoked %d OAuth 2.0 Token(s) for user %s",
                        aNumberOfTokens,
                        LogUtil.quote(aUserName)));
    }
}
