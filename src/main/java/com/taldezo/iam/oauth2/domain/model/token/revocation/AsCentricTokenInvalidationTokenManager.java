/*
 * Supplies the tokens that a session invalidation should cover by returning what the token reader
 * lists as active for the session identifier, so "valid" here means "active" in the reader.
 */
package com.taldezo.iam.oauth2.domain.model.token.revocation;

import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationTokenManager;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenReader;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AsCentricTokenInvalidationTokenManager implements TokenInvalidationTokenManager {

    @NonNull
    private final OAuth2TokenReader tokenReader;

    @Override
    public List<OAuth2Token> getValidTokensOfSession(final String sessionIdentifier) {
        return tokenReader.getActiveTokensOfSession(sessionIdentifier);
    }
}
