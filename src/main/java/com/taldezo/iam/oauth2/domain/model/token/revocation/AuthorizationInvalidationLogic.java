/*
 * Widens the invalidation of one token to every valid token of its session, fetched through the
 * token manager using the token's session ID string. A persistence error is rethrown as a
 * FailureException, so callers get an unchecked failure instead of an empty list.
 */
package com.taldezo.iam.oauth2.domain.model.token.revocation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationLogic;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationTokenManager;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;

import java.util.Collection;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AuthorizationInvalidationLogic implements TokenInvalidationLogic {

    @NonNull
    private final TokenInvalidationTokenManager tokenManager;

    @Override
    public Collection<OAuth2Token> tokens(final OAuth2Token tokenToInvalidate) {
        try {
            return tokenManager.getValidTokensOfSession(tokenToInvalidate.getSessionId().getId());
        } catch (final PersisterException e) {
            throw new FailureException(e);
        }
    }
}
