/*
 * Returns the pending Cronto transactions for a device when the Cronto app asks for its
 * transaction list. handleCrontoRequest requires, in order, a configured handler that is a
 * VascoCrontoHandler, enabled push notifications and a POST request. It then parses the parameters
 * through CrontoTransactionListRequest.of. The parsed serial number, sequence number and OTP go to
 * getPendingTransactions, and the resulting list is written by the formatter. Error texts come
 * from getTranslatedErrorMessage: a wrong OTP gets the authentication-failed key and every other
 * handled failure gets the technical-error key.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOtpWrongException;
import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoApplicationResponseFormatter;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoMobileApplicationFormatterFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.common.base.MoreObjects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * The servlet backend for push notification "transaction list" requests.
 * <p>
 * Only POST requests are accepted, and only with a Vasco Cronto handler that has push notifications enabled.
 */
public class CrontoTransactionListServlet extends CrontoAppCommunicationServlet {

	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoTransactionListServlet.class);

	/**
	 * The action value must match this exactly, case included.
	 */
	private static final String ACTION_TRANSACTION_LIST = "transactionsList";
	private static final String ACTION_PARAM = "action";
	private static final String SERIAL_NUM_PARAM = "serialNumber";
	private static final String SEQUENCE_NUM_PARAM = "sequenceNumber";
	private static final String OTP_PARAM = "otp";

	/**
	 * Handle a transaction list request received by the servlet.
	 *
	 * @param request request received by the servlet
	 * @param response response to be returned by the servlet
	 * @param context configuration context
	 * @param crontoHandler the Cronto handler, if one is configured
	 */
	@Override
	protected void handleCrontoRequest(
		final HttpServletRequest request,
		final HttpServletResponse response,
		final ConfigurationContext context,
		final Optional<CrontoHandler> crontoHandler) throws IOException {

		final CrontoApplicationResponseFormatter formatter = CrontoMobileApplicationFormatterFactory.forRequest(request);

		// Every failed precondition below shares the technical-error message; only the log lines
		// tell them apart.
		if (crontoHandler.isEmpty()) {
			LOG.info("Discarding transaction list request because there is no Cronto self-service configuration available.");
			formatter.formatErrorResponse(response, getTechnicalErrorMessage(request, context));
			return;
		}

		if (!(crontoHandler.get() instanceof VascoCrontoHandler)) {
			LOG.info("CrontoTransactionListServlet can only be used with Vasco Cronto.");
			formatter.formatErrorResponse(response, getTechnicalErrorMessage(request, context));
			return;
		}

		// The cast follows the instanceof check above, so it cannot fail.
		VascoCrontoHandler vascoCrontoHandler = (VascoCrontoHandler) crontoHandler.get();

		if (!vascoCrontoHandler.isPushNotificationEnabled()) {
			LOG.info("Discarding transaction list request because the push notification feature is disabled.");
			formatter.formatErrorResponse(response, getTechnicalErrorMessage(request, context));
			return;
		}

		// The method is checked last here, so a GET request without configuration is logged as a
		// configuration problem.
		if (!ServletUtils.isPOST(request)) {
			LOG.info("Discarding transaction list request because it is not a POST request.");
			formatter.formatErrorResponse(response, getTechnicalErrorMessage(request, context));
			return;
		}

		final Optional<CrontoTransactionListRequest> transationListRequest = CrontoTransactionListRequest.of(request);
		if (transationListRequest.isEmpty()) {
			LOG.info("Ignoring transaction list request because it is invalid.");
			formatter.formatErrorResponse(response, getTechnicalErrorMessage(request, context));
			return;
		}

		try {
			LOG.debug("Handling transaction list request: " + transationListRequest.get());
			// A wrong OTP surfaces as CrontoOtpWrongException from getPendingTransactions and is
			// answered with the authentication-failed text.
			final List<PendingCrontoTransaction> pendingTransactions =
				vascoCrontoHandler.getPendingTransactions(
					transationListRequest.get().getSerialNum(),
					transationListRequest.get().getSequenceNum(),
					transationListRequest.get().getOtp());

			formatter.formatTransactionListResponse(response, pendingTransactions);
			LOG.info("Successfully finished handling of transaction list query " + transationListRequest.get() + ".");
		} catch (final CrontoOtpWrongException e) {
			LOG.debug("Invalid Cronto OTP: " + e.getMessage());
			formatter.formatErrorResponse(response, getCrontoOtpErrorMessage(request, context));
		} catch (final FailureException e) {
			LOG.error(com.taldezo.iam.elog.api.LogTypes.DATABASE_ACCESS, "Transaction list query failed for request " + transationListRequest.get() +
				": " + e.getMessage());
			formatter.formatErrorResponse(response, getTechnicalErrorMessage(request, context));
		}
	}

	/**
	 * Both helpers only choose a message key; the text depends on the request and context passed
	 * to getTranslatedErrorMessage.
	 */
	private String getCrontoOtpErrorMessage(final HttpServletRequest request, final ConfigurationContext context) {
		return getTranslatedErrorMessage(request, context, "cronto.transaction-list.authentication-failed");
	}

	private String getTechnicalErrorMessage(final HttpServletRequest request, final ConfigurationContext context) {
		return getTranslatedErrorMessage(request, context, "cronto.transaction-list.technical-error");
	}

	@Data
	private static final class CrontoTransactionListRequest {
		private final String serialNum;
		private final int sequenceNum;
		private final String otp;

		/**
		 * Construct an instance of the request object from a HTTP servlet request.
		 *
		 * @param request the servlet request from which to construct the request object
		 * @return the parsed transaction list request object, or an empty optional if the request is invalid
		 */
		public static Optional<CrontoTransactionListRequest> of(final HttpServletRequest request) {
			// Parameters are checked in the order action, serialNumber, sequenceNumber, OTP, and
			// the first failure ends parsing with a debug log and an empty result.
			final String action = request.getParameter(ACTION_PARAM);
			if (StringUtils.isEmpty(action)) {
				LOG.debug("Invalid request: mandatory parameter '" + ACTION_PARAM + "' is missing or empty");
				return Optional.empty();
			}
			// Case-sensitive, so "TransactionsList" is rejected here, unlike the case-insensitive
			// action match in CrontoOnlineValidationServlet.
			if (!ACTION_TRANSACTION_LIST.equals(action)) {
				LOG.debug("Invalid request: parameter '" + ACTION_PARAM + "' must be '" +
					ACTION_TRANSACTION_LIST + "'");
				return Optional.empty();
			}

			final String serialNumber = request.getParameter(SERIAL_NUM_PARAM);
			if (StringUtils.isEmpty(serialNumber)) {
				LOG.debug("Invalid request: mandatory parameter '" + SERIAL_NUM_PARAM + "' is missing or empty");
				return Optional.empty();
			}

			final String sequenceNumberString = request.getParameter(SEQUENCE_NUM_PARAM);
			if (StringUtils.isEmpty(sequenceNumberString)) {
				LOG.debug("Invalid request: mandatory parameter '" + SEQUENCE_NUM_PARAM + "' is missing or empty");
				return Optional.empty();
			}

			final int sequenceNumber;
			try {
				// parseInt accepts an optional sign, so "-3" and "+7" pass with no range check. "7
				// " with a trailing space, "1.5" or "3000000000", which is beyond int range, throw
				// NumberFormatException and yield empty.
				sequenceNumber = Integer.parseInt(sequenceNumberString);
			} catch (final NumberFormatException e) {
				LOG.debug("Invalid request: parameter '" + SEQUENCE_NUM_PARAM + "' is not an integer");
				return Optional.empty();
			}

			final String oneTimePassword = request.getParameter(OTP_PARAM);
			// isEmpty lets a whitespace-only OTP through to getPendingTransactions.
			if (StringUtils.isEmpty(oneTimePassword)) {
				LOG.debug("Invalid request: mandatory parameter '" + OTP_PARAM + "' is missing or empty");
				return Optional.empty();
			}

			return Optional.of(new CrontoTransactionListRequest(serialNumber, sequenceNumber, oneTimePassword));
		}

		// The OTP is left out of the string representation.
		@Override
		public String toString() {
			// The request object is logged at debug, info and error level in handleCrontoRequest,
			// so omitting the OTP keeps it out of those log lines.
			return MoreObjects.toStringHelper(getClass().getSimpleName()).add("serialNum", serialNum)
				.add("sequenceNum", sequenceNum).toString();
		}
	}
}
