/*
 * Renders Cronto letters for letter tokens: fetchTokens loads all of them, and for each pending
 * assignment that passes the base class option checks, handleTokenAssignment looks up the user,
 * renders a report with the cryptogram image, adds it to the aggregate data and clears the pending
 * order. Rendering and storage errors are logged and leave the assignment pending;
 * PersisterException propagates and is wrapped by the base class handleToken.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.EagerTokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.CrontoReportStrategyConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class CrontoReportStrategy extends AbstractTokenReportStrategy<CrontoLetterToken, CrontoReportStrategyConfig> {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoReportStrategy.class);

    /**
     * Key of the cryptogram image in the renderer parameters; extraParams are put first in
     * renderReport, so a user context data entry with the same key overrides it.
     */
    private static final String CRYPTOGRAM_PARAM = "cryptogram";

    public CrontoReportStrategy(CrontoReportStrategyConfig strategyConfig) {
        super(strategyConfig);
    }

    @Override
    public TokenFetchResult<CrontoLetterToken> fetchTokens() {
        // All letter tokens are loaded into memory at once.
        List<CrontoLetterToken> tokens = getConfig().getCrontoHandler().getAllLetterTokens();
        return new EagerTokenFetchResult<>(tokens);
    }

    @Override
    protected void handleTokenAssignment(CrontoLetterToken token, TokenAssignment ta, long startTime) throws PersisterException {

        String username = ta.getUser();
        Optional<PersistentUser> user = getConfig().getUserStore().findByIdentity(username);
        // The assignment stays pending, so it is picked up again on the next run.
        if (user.isEmpty()) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "The user record for user \"" + username + "\" could not be found in the batch job. "
                    + "It might have been deleted during batch job. Skipping this user.");
            return;
        }

        try {
            Map<String, Object> extraParams = new HashMap<>();
            Cryptogram cryptogram = getConfig().getCrontoHandler().getCryptogramForPrinting(token);
            // The base64 image string is converted to an image object before it is handed to the
            // renderer.
            extraParams.put(CRYPTOGRAM_PARAM, ImageUtils.stringToImage(cryptogram.base64image()));
            // The token id is part of the filename, so the letters of several tokens of one user
            // get distinct names, and old-report deletion covers only this token's reports.
            ReportData reportData = renderReport(token, user.get(), startTime, extraParams, token.getId());
            // The data is only kept when an aggregate report is configured; otherwise
            // addReportData drops it.
            addReportData(reportData);

            // Unmark pending status
            ta.cancelOrderNew();
            // The cleared order flag and the printing date change the token in memory only; the
            // updateToken call below saves them, and a PersisterException there ends handling of
            // this token.
            token.updatePrintingDate();
            getConfig().getTokenDataProvider().updateToken(token.getDelegate());
        } catch (ReportRendererException e) {
            // Neither error is rethrown, so the run goes on, and since cancelOrderNew was not
            // reached, the order stays pending for the next run.
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Error rendering report for user \"" + username + "\". Report not rendered.", e);
        } catch (IOException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Error storing rendered report for user \"" + username + "\". Report not rendered.", e);
        }
    }

}
