/*
 * Loads every mTAN-type token, wraps each as an MtanToken and, for each token assignment the
 * inherited report flow hands in, issues a fresh secret and an IAK letter. The per-assignment hook
 * looks up the user and passes it to a helper. The helper asks the configured mTAN handler to
 * generate a new secret and store its hash in the token, then renders a report with the cleartext
 * secret as a template parameter. Only after the report has been added does it reset the token's
 * order, stamp the letter date and write the token back. A missing user or a failed rendering is
 * logged and skipped, so one bad entry does not stop the batch.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.authen.mtan.TokenDataMtanHandler;
import com.taldezo.iam.core.misc.impl.token.MtanToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.EagerTokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.MtanIakTokenReportStrategyConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;

/**
 * Handler class for bulk write of IAK letter for a list of tokens.
 */
public final class MtanIakTokenReportStrategy
		extends AbstractTokenReportStrategy<MtanToken, MtanIakTokenReportStrategyConfig> {

	private static final ELogger LOG = ELoggerFactory.getLogger(MtanIakTokenReportStrategy.class);

	/**
	 * Parameter to be used by the IAK letter template in order to be able to display the new
	 * generated mTAN secret.
	 */
	private static final String PASSWORD_PARAM = "PlainPassword";

	public MtanIakTokenReportStrategy(MtanIakTokenReportStrategyConfig taskStrategyConfig) {
		super(taskStrategyConfig);
	}

	@Override
	public TokenFetchResult<MtanToken> fetchTokens() {
		// The only filter is the type, so tokens are loaded whatever their active or assigned
		// state.
		TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter()
				.filterType(KnownTokenTypes.MTAN.toString());
		try {
			// A read failure aborts the whole fetch as a StoreFailureException instead of
			// returning a partial list.
			var tokenBeans = getConfig().getTokenDataProvider().get(filter);
			// The eager result holds the complete converted list in memory before any token is
			// handled.
			return new EagerTokenFetchResult<>(convertToTokens(tokenBeans));
		} catch (PersisterException e) {
			throw new StoreFailureException(e);
		}
	}

	private static List<MtanToken> convertToTokens(Collection<TokenBean> tokenBeans) {
		// Each bean becomes exactly one MtanToken, in the provider's order.
		return tokenBeans.stream().map(MtanToken::new).collect(Collectors.toList());
	}

	/**
	 * Runs once per assignment of a token, with the batch start time; the assignment's user name
	 * is resolved through the configured user store.
	 */
	@Override
	protected void handleTokenAssignment(MtanToken token, TokenAssignment ta, long startTime) throws PersisterException {
		String username = ta.getUser();
		Optional<PersistentUser> user = getConfig().getUserStore().findByIdentity(username);
		if (user.isEmpty()) {
			// If the user record does not exist, we do not want to fail
			// the whole batch job
			LOG.warn(LogTypes.SERVER_INFO_SYS, "The user record for user \"" + username
					+ "\" could not be found in the batch job. It might have been deleted during batch job."
					+ " Skipping this user.");
			return;
		}

		renderReportAndResetOrder(ta, startTime, username, user.get(), token);
	}

	/**
	 * Generate a cleartext secret, store its hash in the mTAN token, render the new IAK letter and resets the
	 * order for this mTAN token.
	 */
	private void renderReportAndResetOrder(TokenAssignment ta, long startTime, String username, PersistentUser user, MtanToken mtanToken)
			throws PersisterException, NotFoundException {
		try {
			MtanHandler mtanHandler = getConfig().getMtanSettings().getMtanHandler();
			// Validate.isTrue throws IllegalArgumentException, which the catch below does not
			// handle, so a handler of another type ends this call with an exception rather than a
			// logged warning.
			Validate.isTrue(mtanHandler instanceof TokenDataMtanHandler,
					"Invalid configuration: " + this.getClass().getName() + " only supports MtanHandlers of type "
							+ TokenDataMtanHandler.class.getName() + ", but got " + mtanHandler.getClass().getName());
			// The new hash is set on the in-memory token here, but it reaches the database only
			// through the update at the end of the try block.
			String newSecret = mtanHandler.generateSecretAndStoreHashInToken(username, mtanToken);

			Map<String, Object> extraParams = new HashMap<>();
			// The cleartext secret leaves this method only through this map, under the template
			// parameter name.
			extraParams.put(PASSWORD_PARAM, newSecret);

			// The token id is passed as the last argument, next to the user and the batch start
			// time.
			ReportData report = renderReport(mtanToken, user, startTime, extraParams, mtanToken.getId());
			addReportData(report);
			// And finally reset the order
			mtanToken.resetOrder();
			mtanToken.setIAKLetterGenerationDate(new Date());
			// Write the token back into the DB
			getConfig().getTokenDataProvider().updateToken(mtanToken.getDelegate());
		} catch (ReportRendererException | IOException | MtanHandlerException e) {
			// Only rendering, I/O and mTAN handler errors are absorbed here; PersisterException
			// and NotFoundException from the update propagate to the caller.
			LOG.warn(LogTypes.SERVER_INFO_SYS,
					"Error rendering report for user \"" + username + "\". Report not rendered.", e);
		}
	}

}
