/*
 * Removes IAK tokens whose pending new email address has outlived the configured number of days,
 * together with that address on the user. Every IAK token is fetched eagerly, and handleToken
 * decides per token. Tokens without a generation date, or still inside the retention window, are
 * left alone. A token with more than one assignment is only logged. For the single assigned user,
 * the new email attribute is cleared and the token deleted, unless the user is locked with the
 * pending channel verification reason. A user that no longer exists still leads to deletion of the
 * dangling token, while any other error reading or saving the user keeps it. preprocess and
 * postprocess do nothing.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.impl.token.IakToken;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.EagerTokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenHandlingException;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenTaskStrategy;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.NewEmailCleanUpStrategyConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

/**
 * The strategy for cleaning up expired new email addresses and their IAK tokens.
 */
public final class NewEmailCleanUpStrategy implements TokenTaskStrategy<IakToken> {

	private static final ELogger LOG = ELoggerFactory.getLogger(NewEmailCleanUpStrategy.class);

	/**
	 * Supplies the token provider, the user persister, the retention days and the name of the new
	 * email context attribute.
	 */
	private final NewEmailCleanUpStrategyConfig config;

	@Override
	public void preprocess() {
		// nothing to do
	}

	@Override
	public TokenFetchResult<IakToken> fetchTokens() {
		// Only the type is filtered, so expiry is decided per token in handleToken.
		TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter()
				.filterType(KnownTokenTypes.IAK.toString());
		try {
			var tokenBeans = config.getTokenDataProvider().get(filter);
			return new EagerTokenFetchResult<>(convertToTokens(tokenBeans));
		} catch (PersisterException e) {
			throw new StoreFailureException(e);
		}
	}

	private static List<IakToken> convertToTokens(Collection<TokenBean> tokens) {
		return tokens.stream().map(IakToken::new).collect(Collectors.toList());
	}

	@Override
	public void handleToken(IakToken token, long startTime) throws TokenHandlingException {
		try {
			Date generationDate = token.getGenerationDate();
			// Tokens with no generation date never expire under this strategy.
			if (generationDate == null) {
				return;
			}

			// calculate if this IAK is older than the allowed validity period.
			Date now = new Date();
			// Example: generated at noon on day 1 with 30 days to keep gives validUntil at noon on
			// day 31; the token is kept while that moment is still after now and processed from
			// then on, including at exactly that instant.
			Date validUntil = DateUtils.addDays(generationDate, config.getDaysToKeepNewEmail());
			if (validUntil.after(now)) {
				return;
			}

			Collection<TokenAssignment> tokenAssignmentCollection = token.getDelegate().getAssignments();
			boolean deleteIakToken = false;
			// Zero assignments pass this check, but the loop below then does not run and
			// deleteIakToken stays false, so the token is kept.
			if (tokenAssignmentCollection.size() > 1) {
				LOG.error(LogTypes.SERVER_INFO_SYS, String.format(
						"More than one user has been found for the IAK token with id: %s - not changing anything on DB",
						token.getSerialId()));
				return;
			}

			// at this point the token has at most one user assignment
			UserPersister userPersister = config.getUserPersister();
			for (TokenAssignment ta : tokenAssignmentCollection) {
				String username = ta.getUser();
				try {
					PersistentUser persistentUser = userPersister.getPersistentUserByName(username);
					// a lock reason on an unlocked user is inconsistent and gets cleared
					String lockReason = persistentUser.getLockReason();
					// The inconsistent lock reason is cleared and saved before the next check, so
					// that check sees null and the email is removed.
					if (!persistentUser.isLocked() && lockReason != null) {
						LOG.warn(null, String.format("User is not locked but lock reason is not 'null', but '%s'.",
								lockReason));
						lockReason = null;
						persistentUser.setLockReason(null);
						userPersister.makeUserPersistent(persistentUser);
					}
					// Only this exact resource key protects the email and the token; any other
					// lock reason on a locked user falls through to removal.
					if (lockReason != null && lockReason.equals(
							PredefinedLockReason.PENDING_CHANNEL_VERIFICATION.getResourceKey())) {
						// lock reason is set and equals to PENDING_CHANNEL_VERIFICATION -->
						// keep the new email and the IAK
						deleteIakToken = false;
						continue;
					}
					// remove new email from user
					persistentUser.putContextDataValue(config.getNewEmailAttribute(), null);
					userPersister.makeUserPersistent(persistentUser);
					deleteIakToken = true;
				} catch (NotFoundException e) {
					LOG.warn(LogTypes.SERVER_INFO_SYS, String.format(
							"User %s of token %s could not be found - deleting dangling IAK anyway", username,
							token.getSerialId()));
					deleteIakToken = true;
				} catch (Exception e) {
					LOG.warn(LogTypes.SERVER_INFO_SYS, String.format(
							"Error reading user %s for token %s - not deleting IAK", username, token.getSerialId()));
					deleteIakToken = false;
				}
			}
			if (deleteIakToken) {
				config.getTokenDataProvider().removeToken(token.getDelegate());
			}
		} catch (PersisterException e) {
			// By now only failures outside the inner loop, such as the token removal, can reach
			// here, and they are reported as TokenHandlingException.
			throw new TokenHandlingException(e);
		}
	}

	@Override
	public void postprocess() {
		// nothing to do
	}

	@SuppressFBWarnings(justification = "generated code")
	public NewEmailCleanUpStrategy(NewEmailCleanUpStrategyConfig config) {
		this.config = config;
	}

}
