/*
 * Answers the Cronto Sign Swiss app's online validation calls, either fetching the pending
 * transaction or validating or rejecting it. handleCrontoRequest checks for POST, a configured
 * CrontoHandler and enabled push notifications. It then requires a PushAppHandlerWithActivation
 * and builds a CrontoSignSwissOnlineTransaction from the request. The transaction's request type
 * routes to retrieveTransactionList, which asks the push app handler for the pending transaction,
 * or to handleTransaction, which commits on the CrontoHandler. Failed checks and RuntimeExceptions
 * in the routed work give "Invalid request.", while a wrong handler or transaction type throws
 * FailureException.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.CrontoSignSwissOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandlerWithActivation;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoApplicationResponseFormatter;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoMobileApplicationFormatterFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

/**
 * Handles Cronto Sign Swiss online validation requests (POST only).
 * <p>
 * Depending on the request type, the pending transaction is returned or the transaction is validated or rejected.
 */
public class CrontoSignSwissOnlineValidationServlet extends CrontoAppCommunicationServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoSignSwissOnlineValidationServlet.class);

    /**
     * Error code sent with the "No pending transactions" response in retrieveTransactionList; the
     * other error responses here carry only a message.
     */
    private static final int GET_TRANSACTION_ERROR = 602;

    @Override
    protected void handleCrontoRequest(final HttpServletRequest request,
                                       final HttpServletResponse response,
                                       final ConfigurationContext context,
                                       final Optional<CrontoHandler> crontoHandler) throws IOException {
        final CrontoApplicationResponseFormatter formatter = CrontoMobileApplicationFormatterFactory.forRequest(request);
        // Unlike CrontoOnlineValidationServlet, the method is checked before the handler is looked
        // at.
        if (!ServletUtils.isPOST(request)) {
            LOG.info("Discarding online validation request because it is not a POST request.");
            formatter.formatErrorResponse(response, "Invalid request.");
            return;
        }
        if (crontoHandler.isEmpty()) {
            LOG.info("Discarding online validation request because there is no Cronto self-service configuration available.");
            formatter.formatErrorResponse(response, "Invalid request.");
            return;
        }
        if (!crontoHandler.get().isPushNotificationEnabled()) {
            LOG.info("Discarding online validation request because the push notification feature is disabled.");
            formatter.formatErrorResponse(response, "Invalid request.");
            return;
        }

        // The branch always throws, so the pattern variable pushAppHandler stays in scope below.
        // This throw and createOnlineTransaction both run outside the try, so their exceptions
        // propagate instead of producing "Invalid request.".
        if (!(crontoHandler.get().getPushAppHandler() instanceof PushAppHandlerWithActivation pushAppHandler)) {
            throw new FailureException("Cronto handler is of wrong type: "
                    + crontoHandler.get().getPushAppHandler().getClass());
        }
        final CrontoOnlineTransaction crontoOnlineTransaction = pushAppHandler.createOnlineTransaction(request);
        if (!(crontoOnlineTransaction instanceof CrontoSignSwissOnlineTransaction onlineTransaction)) {
            final String className = String.valueOf(crontoOnlineTransaction.getClass());
            throw new FailureException("Online transaction is of wrong type: " + className);
        }
        // Whether the parameters are complete is decided by the transaction object itself; this
        // servlet reads no request parameters directly.
        if (!onlineTransaction.areNecessaryParametersPresent()) {
            LOG.info("Discarding online validation request because required parameters are missing.");
            formatter.formatErrorResponse(response, "Invalid request.");
            return;
        }
        LOG.debug("Handling Cronto online validation request of type " + onlineTransaction.getRequestType().get());

        try {
            // VALIDATE_TRANSACTION falls through to REJECT_TRANSACTION: both commit the same way,
            // and the accept or reject decision travels inside the transaction object.
            switch (onlineTransaction.getRequestType().get()) {
                case GET_TRANSACTION:
                    retrieveTransactionList(response, pushAppHandler, formatter, onlineTransaction);
                    break;
                case VALIDATE_TRANSACTION:
                case REJECT_TRANSACTION:
                    handleTransaction(onlineTransaction, crontoHandler.get(), response, formatter);
                    break;
                default:
                    formatter.formatErrorResponse(response, "Invalid request.");
            }
        } catch (final RuntimeException e) {
            LOG.warn(LogTypes.SERVLET_EXCEPTION_HANDLER, "Exception during Cronto online validation request: " + e.getMessage());
            formatter.formatErrorResponse(response, "Invalid request.");
        }
    }

    /**
     * The handler yields at most one pending transaction, which is wrapped in a one-element list
     * because formatTransactionListResponse takes a list.
     */
    private static void retrieveTransactionList(final HttpServletResponse response,
                                                final PushAppHandlerWithActivation pushAppHandler,
                                                final CrontoApplicationResponseFormatter formatter,
                                                final CrontoSignSwissOnlineTransaction crontoEngineOnlineTransaction) throws IOException {
        final Optional<PendingCrontoTransaction> pendingCrontoTransaction = pushAppHandler.retrieveTransactionDetails(
                crontoEngineOnlineTransaction);
        if (pendingCrontoTransaction.isEmpty()) {
            formatter.formatErrorResponse(response, GET_TRANSACTION_ERROR, "No pending transactions could be found.");
            return;
        }

        formatter.formatTransactionListResponse(response, Arrays.asList(pendingCrontoTransaction.get()));
    }

    /**
     * Success is written only after commitCrontoResponse returns; if it throws a RuntimeException,
     * the catch in handleCrontoRequest writes "Invalid request." instead.
     */
    private static void handleTransaction(final CrontoOnlineTransaction crontoOnlineTransaction,
                                          final CrontoHandler crontoHandler,
                                          final HttpServletResponse response, final CrontoApplicationResponseFormatter formatter) throws IOException {
        crontoHandler.commitCrontoResponse(crontoOnlineTransaction);
        formatter.formatSuccessResponse(response);
    }
}
