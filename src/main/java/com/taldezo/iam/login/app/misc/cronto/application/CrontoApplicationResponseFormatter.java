package com.taldezo.iam.login.app.misc.cronto.application;

import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Formatter for the responses sent to the mobile application.
 */
public interface CrontoApplicationResponseFormatter {

    /**
     * Formats an error response for sending to the mobile application.
     *
     * @param responseToBeFormatted object already provided to the controller
     * @param errorMessage          message about the occurred error
     * @return already formatted response
     */
    String formatErrorResponse(HttpServletResponse responseToBeFormatted, String errorMessage) throws IOException;

    /**
     * Formats an error response for sending to the mobile application.
     *
     * @param responseToBeFormatted object already provided to the controller
     * @param errorCode             error code
     * @param errorMessage          message about the occurred error
     * @return already formatted response
     */
    String formatErrorResponse(HttpServletResponse responseToBeFormatted, int errorCode, String errorMessage) throws IOException;

    /**
     * Formats a success response for sending to the mobile application.
     *
     * @param responseToBeFormatted object already provided to the controller
     * @return already formatted response
     */
    String formatSuccessResponse(HttpServletResponse responseToBeFormatted) throws IOException;

    /**
     * Formats a success response for sending to the mobile application without including a message.
     *
     * @param responseToBeFormatted object already provided to the controller
     * @return already formatted response
     */
    String formatSuccessResponseWithoutMessage(HttpServletResponse responseToBeFormatted) throws IOException;

    /**
     * Format the response and write it to the provided object.
     *
     * @param responseToBeFormatted      object representing the response
     * @param pendingCrontoTransactions: the list of pending transactions
     * @throws IOException when there is an error in formatting
     */
    String formatTransactionListResponse(HttpServletResponse responseToBeFormatted, List<PendingCrontoTransaction> pendingCrontoTransactions)
            throws IOException;
}
