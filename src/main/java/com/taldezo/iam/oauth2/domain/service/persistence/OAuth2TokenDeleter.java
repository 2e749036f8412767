/*
 * Deletes OAuth2 tokens from the token store. A purge looks up every token of this authorization
 * server whose generic data element 6 holds the given token's session id, logs a warning with the
 * count, and removes each one. It then deletes the OAuth2 session itself. Single tokens are
 * removed through their table delegate, and a token that is already gone is skipped instead of
 * failing.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.token.AbstractTokenTableOAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.OAuth2TokenFilterFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.util.List;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class OAuth2TokenDeleter {

	@NonNull
	private final TokenDataProvider tokenDataProvider;
	/**
	 * Supplier for the session service; it is only called at the end of a purge, after every token
	 * has been removed.
	 */
	@NonNull
	private final Supplier<OAuth2GrantsSessionService> sessionService;
	@NonNull
	private final ELogger logger;
	@NonNull
	private final AuthorizationServerId authorizationServerId;


	public void purgeRelatedTokensFromDatabase(OAuth2Token token) throws PersisterException {
		List<TokenBean> tokensToDelete = getRelatedTokens(token);

		// If building the message with the user id throws a RuntimeException, a shorter message
		// without the user is logged instead, so the purge still goes ahead.
		try {
			logger.warn(LogTypes.PLUGIN_INFO, "Deleting affected OAuth 2.0 Tokens of user " + LogUtil.quote(token.getUserId()) +
					" for OAuth 2.0 client " + LogUtil.quote(token.getClientId()) +
					" due to (possibly) compromised " + token.getOAuth2TokenSubtype() + ". " + tokensToDelete.size() +
					" OAuth 2.0 Token(s) will be deleted.");
		} catch (RuntimeException ex) {
			logger.warn(LogTypes.PLUGIN_INFO, "Deleting affected OAuth 2.0 Tokens for OAuth 2.0 client " + LogUtil.quote(token.getClientId()) +
					" due to (possibly) compromised " + token.getOAuth2TokenSubtype() + ". " + tokensToDelete.size() +
					" OAuth 2.0 Token(s) will be deleted.");
		}
		for (TokenBean tokenToDelete : tokensToDelete) {
			removeToken(tokenToDelete);
		}
		// The session is deleted last; a PersisterException from any removal leaves the loop
		// early, so the session stays in place.
		sessionService.get().deleteOAuth2Session(token.getSessionId());
	}

	public void removeToken(OAuth2Token token) throws PersisterException {
		// Only table-backed tokens carry a delegate record, so the token is converted first.
		removeToken(AbstractTokenTableOAuth2Token.asTokenTableBasedOAuth2Token(token).getDelegate());
	}

	private void removeToken(TokenBean delegate) throws PersisterException {
		// Swallowing NotFoundException keeps removal idempotent, so a list fetched earlier can
		// still be processed if some of its tokens have vanished since.
		try {
			tokenDataProvider.removeToken(delegate);
		} catch (NotFoundException ignore) {
			// token is already gone
		}
	}

	private List<TokenBean> getRelatedTokens(OAuth2Token token) throws PersisterException {
		// The filter is scoped to this authorization server and to the session id stored in
		// element 6; an empty result deletes no tokens, but the session is still deleted.
		TokenDataProvider.TokenFilter filter = OAuth2TokenFilterFactory.oAuth2TokenFilterForAs(authorizationServerId)
				.filterGenericDataElement6(token.getSessionId().getId());
		return tokenDataProvider.get(filter);
	}
}
