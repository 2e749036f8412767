/*
 * Persists changes to token-table based OAuth 2.0 tokens. Each public method converts the domain
 * token to its token-table form, changes that object's state, and then writes its underlying bean
 * back through the token data provider. A PersisterException from the write is turned into an
 * unchecked FailureException.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.token.AbstractTokenTableOAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableRefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDToken;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectTokenTableIDToken;

import java.util.Date;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Manages updates of token table based OAuth 2.0 Tokens
 */
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class OAuth2TokenUpdater {
    @NonNull private final TokenDataProvider tokenDataProvider;

    /**
     * Only clears the active flag and writes the row back, so the token stays stored and lookups
     * without the active filter still find it.
     */
    public void invalidate(OAuth2Token token) {
        final var abstractToken = AbstractTokenTableOAuth2Token.asTokenTableBasedOAuth2Token(token);
        abstractToken.setActive(false);
        updateToken(abstractToken);
    }

    /**
     * The usage change is made on the token-table object and then saved by writing its delegate
     * bean.
     */
    public void increaseTokenUsage(OAuth2Token token) {
        final var abstractToken = AbstractTokenTableOAuth2Token.asTokenTableBasedOAuth2Token(token);
        abstractToken.increaseUsage();
        updateToken(abstractToken);
    }

    /**
     * Also moves the end of the validity range to the grace period end and keeps its start. A
     * token valid from F to T becomes valid from F to gracePeriodEnd.
     */
    public void setGracePeriod(OAuth2RefreshToken refreshToken, Date gracePeriodEnd) {
        var token = OAuth2TokenTableRefreshToken.asTokenTableBasedOAuth2RefreshToken(refreshToken);
        token.setGracePeriodEnd(gracePeriodEnd);
        token.setValidityRange(new DateRange(token.getValidityRange().getFromDate(), gracePeriodEnd));
        updateToken(token);
    }

    /**
     * Replaces the ID token's scope set with the one given, then saves it.
     */
    public void updateTokenScopes(OpenIDConnectIDToken idToken, Set<OAuth2Scope> scopes) {
        var token = OpenIDConnectTokenTableIDToken.asTokenTableBasedOpenIDConnectIDToken(idToken);
        token.setScope(scopes);
        updateToken(token);
    }

    /**
     * Writes the token's delegate bean. Only the PersisterException message goes into the
     * FailureException, and the original exception is not attached as its cause.
     */
    private void updateToken(AbstractTokenTableOAuth2Token token) {
        try {
            tokenDataProvider.updateToken(token.getDelegate());
        } catch (PersisterException e) {
            throw new FailureException("Unable to update token: " + e.getMessage());
        }
    }
}
