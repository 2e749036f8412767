/*
 * Renders report data for Vasco tokens and, when configured, first swaps a non-hardware token for
 * a freshly assigned one. fetchTokens loads all Vasco-type beans and converts them through the
 * configured token service. handleTokenAssignment receives one token and one of its assignments
 * and either requires a hardware token or replaces the token via selectNewToken. It then calls
 * handleUser, which looks up the user, renders the report with the serial id, clears the
 * assignment's new-token order and persists the token. Report problems are logged and that
 * assignment is skipped, leaving its order pending.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.tokenservice.TokenServiceException;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.EagerTokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.VascoTokenReportStrategyConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.Validate;

/**
 * A token task strategy that generates reports for Vasco tokens having orders for new ones.
 */
public final class VascoTokenReportStrategy extends AbstractTokenReportStrategy<VascoToken, VascoTokenReportStrategyConfig> {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoTokenReportStrategy.class);

    /**
     * Key under which the token's serial id is handed to the report renderer as an extra
     * parameter.
     */
    public static final String SERIAL_ID_PARAM = "serial-id";

    /**
     * Creates the strategy instance.
     *
     * @param strategyConfig strategy configuration
     */
    public VascoTokenReportStrategy(VascoTokenReportStrategyConfig strategyConfig) {
        super(strategyConfig);
    }

    @Override
    public TokenFetchResult<VascoToken> fetchTokens() {
        try {
            TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter().filterType(KnownTokenTypes.VASCO.toString());
            List<TokenBean> tokenBeans = getConfig().getTokenDataProvider().get(filter);
            // The service turns the generic beans into VascoToken objects; the result list is held
            // in memory in full.
            List<VascoToken> result = getConfig().getVascoTokenService().convertToSpecificTokens(tokenBeans);
            return new EagerTokenFetchResult<>(result);
        }
        catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    @Override
    protected void handleTokenAssignment(VascoToken token, TokenAssignment assignment, long startTime)
            throws PersisterException, TokenServiceException {
        // Decision table: with selection off, the token must be hardware or an
        // IllegalStateException is thrown. With selection on, a hardware token is used as is and a
        // non-hardware token is replaced.
        if (!getConfig().isSelectNewToken() || token.isAssignedHWToken()) {
            if (!token.isAssignedHWToken()) {
                throw new IllegalStateException("Cannot handle uninitialised token");
            }

        } else {
            // The local is reassigned, so the report is rendered for the replacement token, not
            // the one that was fetched.
            token = selectNewToken(token);
        }

        try {
            // The new token was assigned to this same user, so handleUser finds its assignment by
            // that name.
            ReportData reportData = handleUser(token, assignment.getUser(), startTime);
            addReportData(reportData);
        }
        catch (ReportRendererException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Missing report data (" + e.getMessage() + ").");
        }
    }

    private VascoToken selectNewToken(VascoToken token) throws PersisterException, TokenServiceException {
        // Validate throws IllegalArgumentException, so replacement only works for a non-hardware
        // token with exactly one assignment.
        Validate.isTrue(!token.isAssignedHWToken(), "The old token may not be a hardware token!");

        int oldAssignmentCount = token.getAssignments().size();
        Validate.isTrue(oldAssignmentCount == 1, "The old token may only be assigned to a single user!");

        TokenAssignment assignment = token.getAssignments().iterator().next();
        List<VascoToken> availableTokens = getConfig().getVascoTokenService()
                .getAssignableTokensForAutoAssign(assignment.getUser());
        // Running out of candidates aborts handling of this assignment with IllegalStateException.
        if (availableTokens.isEmpty()) {
            throw new IllegalStateException("No more unassigned tokens available.");
        }
        // The first candidate in the service's order is taken.
        VascoToken newToken = availableTokens.get(0);

        // we first assign the new token
        TokenDataProvider manageTokenDataProvider = getConfig().getManageTokenDataProvider();
        // The assignment is recorded under the strategy's simple class name.
        manageTokenDataProvider.assign(newToken.getDelegate(), assignment.getUser(), getStrategyName());
        // Copies who ordered the new token from the old assignment onto the new token's assignment
        // for the same user.
        newToken.getAssignmentForUser(assignment.getUser()).orderNew(assignment.getOrderNewUser());

        // done, we remove the old token
        manageTokenDataProvider.removeToken(token.getDelegate());

        return newToken;
    }

    private ReportData handleUser(VascoToken vasco, String assignmentUserName, long startTime)
            throws PersisterException, ReportRendererException {

        try {
            Objects.requireNonNull(vasco);
            Validate.notEmpty(assignmentUserName);

            // A user deleted while the job runs yields an empty result, handled below by skipping.
            Optional<PersistentUser> user = getConfig().getUserStore().findByIdentity(assignmentUserName);

            if (user.isEmpty()) {
                LOG.warn(LogTypes.SERVER_INFO_SYS, "The user record for user \"" + assignmentUserName
                        + "\" could not be found in the batch job. It might have been deleted during batch job. Skipping this user.");
                throw new ReportRendererException("Unable to create report data because user not found: " + assignmentUserName);
            }

            Map<String, Object> extraParams = new HashMap<>();
            extraParams.put(SERIAL_ID_PARAM, vasco.getSerialId());

            // The token id is passed along with the extra parameters for the inherited renderer.
            ReportData reportData = renderReport(vasco, user.get(), startTime, extraParams, vasco.getId());

            TokenAssignment ta = vasco.getAssignmentForUser(assignmentUserName);
            // Cleared only after rendering succeeded; the updateToken call below makes the change
            // persistent.
            ta.cancelOrderNew();

            getConfig().getManageTokenDataProvider().updateToken(vasco.getDelegate());

            return reportData;
        } catch (IOException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS,
                    "Error storing rendered report for user \"" + assignmentUserName + "\". Report not rendered.", e);
            throw new ReportRendererException("Unable to store report because of IO exception", e);
        }
    }

    private String getStrategyName() {
        // Yields "VascoTokenReportStrategy", used as the assigning party.
        return this.getClass().getSimpleName();
    }

}
