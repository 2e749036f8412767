/*
 * Accepts the Cronto app's online validation callback, turns its parameters into a
 * VascoCrontoOnlineTransaction and passes it to the CrontoHandler's commitCrontoResponse.
 * handleCrontoRequest first checks that a handler exists and has readResponse parse the
 * parameters. It then requires a POST request with online validation switched on
 * (isOnlineValidationEnabled) and a parsed result before committing. readResponse picks one of
 * four transaction kinds from the action, secureChannelMessage and transactionId parameters, and
 * handleRejectedTransaction covers rejections. Every failure is answered with the same "Invalid
 * request" text, so only the log tells the causes apart.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoOnlineTransaction;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoApplicationResponseFormatter;
import com.taldezo.iam.login.app.misc.cronto.application.CrontoMobileApplicationFormatterFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Handles Cronto online validation responses (confirmations and rejections) sent by the Cronto app.
 * Only POST requests are accepted, and only if online validation is enabled on the Cronto handler.
 */
public class CrontoOnlineValidationServlet extends CrontoAppCommunicationServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoOnlineValidationServlet.class);

    private static final String OTP_PARAMETER = "otp";
    private static final String SERIAL_NR_PARAMATER = "serial";
    private static final String SC_MESSAGE_PARAMETER = "secureChannelMessage";
    private static final String TRANSACTION_ID_PARAMETER = "transactionId";
    private static final String ACTION_PARAMETER = "action";
    /**
     * Compared with the action parameter ignoring case, so "TransactionRejection" also selects the
     * rejection path.
     */
    private static final String REJECTION_ACTION = "transactionRejection";

    private static final String INVALID_REQUEST_MESSAGE = "Invalid request";

    @Override
    protected void handleCrontoRequest(final HttpServletRequest request, final HttpServletResponse response,
                                       final ConfigurationContext context, final Optional<CrontoHandler> crontoHandler) throws IOException {
        // The formatter is chosen from the request before any check, so even the earliest error
        // response goes through the request-specific formatter.
        final CrontoApplicationResponseFormatter formatter = CrontoMobileApplicationFormatterFactory.forRequest(request);

        if (crontoHandler.isEmpty()) {
            LOG.info("Discard request because there is no Cronto self-service configuration available");
            formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
            return;
        }

        // Parameters are parsed before the method and feature checks, so a GET request or a
        // disabled feature still has its parameters read and logged. In the condition below, when
        // the left check fails, crontoResponse is not examined.
        final Optional<VascoCrontoOnlineTransaction> crontoResponse = readResponse(request);

        if (!isOnlineValidationEnabled(request, crontoHandler.get()) || crontoResponse.isEmpty()) {
            LOG.info("Received unexpected or incomplete Cronto response: the request is ignored");
            formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
            return;
        }

        LOG.debug("Received Cronto response: " + crontoResponse.get());

        // Only RuntimeExceptions from the commit become an error response; an IOException from the
        // formatter leaves handleCrontoRequest as declared.
        try {
            crontoHandler.get().commitCrontoResponse(crontoResponse.get());
            formatter.formatSuccessResponseWithoutMessage(response);
        } catch (final RuntimeException e) {
            LOG.warn(LogTypes.SERVLET_EXCEPTION_HANDLER, "Failed to commit Cronto online response: " + e.getMessage());
            formatter.formatErrorResponse(response, INVALID_REQUEST_MESSAGE);
        }
    }

    /**
     * Returns empty when no transaction can be formed and logs the reason at info. The serial is
     * checked with isEmpty, so a whitespace-only serial such as " " passes, whereas the OTP below
     * is checked with isBlank.
     */
    private Optional<VascoCrontoOnlineTransaction> readResponse(final HttpServletRequest request) {
        final String serial = request.getParameter(SERIAL_NR_PARAMATER);
        if (StringUtils.isEmpty(serial)) {
            LOG.info("Invalid response: mandatory parameter " + SERIAL_NR_PARAMATER + " is missing or empty");
            return Optional.empty();
        }

        final String action = request.getParameter(ACTION_PARAMETER);
        final String otpParam = request.getParameter(OTP_PARAMETER);
        // trimToNull turns a blank message such as "  " into an empty Optional, and a non-blank
        // one is trimmed before wrapping.
        final Optional<SecureChannelMessage> secureChannelMessage = Optional.ofNullable(request.getParameter(SC_MESSAGE_PARAMETER))
                .map(StringUtils::trimToNull).map(SecureChannelMessage::secureChannelMessage);
        final String transactionId = request.getParameter(TRANSACTION_ID_PARAMETER);

        // Rejections are decided before the OTP check, so a rejection needs no OTP. A missing
        // action is null and never matches, so it takes the confirmation path.
        if (Strings.CI.equals(action, REJECTION_ACTION)) {
            return handleRejectedTransaction(serial, secureChannelMessage, transactionId);
        }

        if (StringUtils.isBlank(otpParam)) {
            LOG.info("Invalid response: mandatory parameter " + OTP_PARAMETER + " is missing or empty");
            return Optional.empty();
        }

        final CrontoOtp otp = new CrontoOtp(CrontoUtils.sanitizeOnlineValidationOtp(otpParam));

        // For confirmations the secure channel message wins: with both it and a transactionId
        // present, a scan-and-login response is built and transactionId is ignored.
        if (secureChannelMessage.isPresent()) {
            return Optional.of(VascoCrontoOnlineTransaction.scanAndLoginResponse(serial, otp, secureChannelMessage.get()));
        }

        if (StringUtils.isNotEmpty(transactionId)) {
            return Optional.of(VascoCrontoOnlineTransaction.transactionResponse(serial, otp, transactionId));
        }

        LOG.info("Invalid response: one of the parameters " + SC_MESSAGE_PARAMETER +
                " or " + TRANSACTION_ID_PARAMETER + " must be present");
        return Optional.empty();
    }

    /**
     * Precedence is the reverse of the confirmation path: with both a transactionId and a secure
     * channel message, the transaction ID rejection is returned.
     */
    private Optional<VascoCrontoOnlineTransaction> handleRejectedTransaction(String serial, Optional<SecureChannelMessage> secureChannelMessage,
                                                                             String transactionId) {
        if (StringUtils.isNotEmpty(transactionId)) {
            LOG.debug("Received rejection for transaction ID " + LogUtil.quote(transactionId));
            return Optional.of(VascoCrontoOnlineTransaction.rejectedTransactionResponse(serial, transactionId));
        } else if(secureChannelMessage.isPresent()) {
            LOG.debug("Received rejection for secure channel message");
            return Optional.of(VascoCrontoOnlineTransaction.rejectedSecureChannelMessageResponse(serial, secureChannelMessage.get()));
        } else {
            LOG.info("Invalid response: mandatory parameters " + TRANSACTION_ID_PARAMETER +
                    " or " + SC_MESSAGE_PARAMETER + " are missing or empty");
            return Optional.empty();
        }
    }

    /**
     * The method is checked first, so for a non-POST request the handler's flag is never read and
     * the log names the method received.
     */
    private boolean isOnlineValidationEnabled(final HttpServletRequest request, final CrontoHandler crontoHandler) {
        if (!ServletUtils.isPOST(request)) {
            LOG.info("Discard request because POST is the only supported method, but got " + request.getMethod());
            return false;
        }
        if (!crontoHandler.isOnlineValidationEnabled()) {
            LOG.info("Discard request because Cronto online validation is not enabled.");
            return false;
        }
        return true;
    }
}
