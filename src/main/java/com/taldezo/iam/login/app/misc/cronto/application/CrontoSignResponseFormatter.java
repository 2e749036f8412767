/*
 * Builds the JSON replies for the CrontoSign mobile application and writes them to the servlet
 * response. Each public method fills a CrontoSignResponseData with a return code, a message and,
 * for transaction lists, converted transaction entries. It then encodes the data with JsonCoding
 * and passes the text to one shared writer. That writer sets HTTP 200 and the JSON content type,
 * so success and failure differ only by returnCode in the body. Every method also returns the body
 * it wrote, so callers can log or test it.
 */
package com.taldezo.iam.login.app.misc.cronto.application;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.common.infrastructure.ResponseBodyWriter;
import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hc.core5.http.ContentType;

/**
 * Formatter for the responses sent to the mobile application of CrontoSign.
 */
public final class CrontoSignResponseFormatter implements CrontoApplicationResponseFormatter {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoSignResponseFormatter.class);

    /**
     * Return code used when a caller gives an error message without its own code; success replies
     * always carry SUCCESS_CODE.
     */
    static final int ERROR_CODE = 600;
    static final int SUCCESS_CODE = 0;
    static final String SUCCESS_MESSAGE = "The operation was successful.";

    @Override
    public String formatErrorResponse(HttpServletResponse responseToBeFormatted, String errorMessage) throws IOException {
        return formatErrorResponse(responseToBeFormatted, ERROR_CODE, errorMessage);
    }

    @Override
    public String formatErrorResponse(HttpServletResponse responseToBeFormatted, int errorCode, String errorMessage)
            throws IOException {
        // Builds the body from the caller's code and message, with no transaction list, before
        // anything touches the servlet response.
        String responseBody = JsonCoding.toJson(new CrontoSignResponseData(errorCode, errorMessage));
        writeResponseBody(responseToBeFormatted, responseBody);
        return responseBody;
    }

    @Override
    public String formatSuccessResponse(HttpServletResponse responseToBeFormatted) {
        String responseBody = JsonCoding.toJson(new CrontoSignResponseData(SUCCESS_CODE, SUCCESS_MESSAGE));
        writeResponseBody(responseToBeFormatted, responseBody);
        LOG.debug("Sending response: " + responseBody);
        return responseBody;
    }

    @Override
    public String formatSuccessResponseWithoutMessage(HttpServletResponse responseToBeFormatted) {
        String responseBody = JsonCoding.toJson(new CrontoSignResponseData(SUCCESS_CODE));
        writeResponseBody(responseToBeFormatted, responseBody);
        LOG.debug("Sending response: " + responseBody);
        return responseBody;
    }

    @Override
    public String formatTransactionListResponse(HttpServletResponse responseToBeFormatted,
                                                List<PendingCrontoTransaction> transactionList) throws IOException {
        // Pending transactions are mapped to plain transaction entries first, so only identifier,
        // name and message text reach the JSON.
        List<CrontoSignTransactionData> crontoSignTransactionData = convertTransactions(transactionList);

        String responseBody = JsonCoding.toJson(
                new CrontoSignResponseData(SUCCESS_CODE, SUCCESS_MESSAGE, crontoSignTransactionData));
        writeResponseBody(responseToBeFormatted, responseBody);
        LOG.debug("Sending response: " + responseBody);
        return responseBody;
    }

    /**
     * Keeps input order and count, so an empty input gives an empty list in the reply; a null list
     * fails with a NullPointerException from stream().
     */
    private static List<CrontoSignTransactionData> convertTransactions(List<PendingCrontoTransaction> transactionList) {
        return transactionList.stream()
                              .map(CrontoSignResponseFormatter::convertTransaction)
                              .collect(Collectors.toList());
    }

    /**
     * Takes the text out of the transaction's message object, so each pending transaction must
     * have a non-null message or the mapping throws.
     */
    private static CrontoSignTransactionData convertTransaction(PendingCrontoTransaction transaction) {
        return CrontoSignTransactionData
                .builder()
                .transactionID(transaction.getIdentifier())
                .transactionName(transaction.getName())
                .transactionMessage(transaction.getMessage().getMessage())
                .build();
    }

    /**
     * Sets HTTP 200 even for error replies, so the app has to read returnCode to see the outcome.
     * The charset comes from the JSON content type, so the header matches the type used.
     */
    private static void writeResponseBody(HttpServletResponse responseToBeFormatted, String responseBody) {
        responseToBeFormatted.setStatus(HttpServletResponse.SC_OK);
        responseToBeFormatted.setContentType(ContentType.APPLICATION_JSON.getMimeType());
        responseToBeFormatted.setCharacterEncoding(ContentType.APPLICATION_JSON.getCharset().name());
        ResponseBodyWriter.writeBodyWithoutCommittingResponse(responseBody, responseToBeFormatted);
    }
}
