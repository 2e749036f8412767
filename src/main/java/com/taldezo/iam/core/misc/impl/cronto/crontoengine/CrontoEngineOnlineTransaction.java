package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.impl.cronto.CrontoSignSwissOnlineTransaction;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;

/**
 * Represents a Cronto online transaction.
 */
@Builder
@Getter(value = AccessLevel.PUBLIC)
public class CrontoEngineOnlineTransaction implements CrontoSignSwissOnlineTransaction {

    /**
     * Request parameter names. Only service and accountID are checked by
     * areNecessaryParametersPresent.
     */
    private static final String REQUEST_TYPE_PARAM = "service"; // mandatory
    private static final String SIGNATURE_PARAM = "signature";
    private static final String ACCOUNT_ID_PARAM = "accountID"; // mandatory
    private static final String TRANSACTION_ID_PARAM = "transactionID";

    private final Optional<RequestType> requestType;
    private final Optional<String> accountId;
    private final Optional<CrontoOtp> signature;
    private final Optional<String> transactionId;

    /**
     * Extract required information from the client's request parameters.
     *
     * @param req - Client http request
     * @return a new instance representing a Cronto Online Transaction.
     */
    public static CrontoEngineOnlineTransaction extractFromRequest(HttpServletRequest req) {
        // Every parameter is optional here; completeness is checked separately. The signature is
        // sanitized before it is wrapped as a CrontoOtp.
        return CrontoEngineOnlineTransaction.builder()
                .requestType(RequestType.fromTransactionType(ServletUtils.getOptionalRequestParameter(req, REQUEST_TYPE_PARAM)))
                .accountId(ServletUtils.getOptionalRequestParameter(req, ACCOUNT_ID_PARAM))
                .signature(ServletUtils.getOptionalRequestParameter(req, SIGNATURE_PARAM)
                .map(CrontoUtils::sanitizeOnlineValidationOtp)
                .map(CrontoOtp::new))
                .transactionId(ServletUtils.getOptionalRequestParameter(req, TRANSACTION_ID_PARAM))
                .build();
    }

    @Override
    public boolean areNecessaryParametersPresent() {
        // Signature and transaction ID are not required for a request to count as complete.
        return this.requestType.isPresent() && this.accountId.isPresent();
    }

    /**
     * Returns the request type of the transaction.
     *
     * @return the request type, if present.
     */
    @Override
    public Optional<RequestType> getRequestType() {
        return requestType;
    }

    /**
     * Check whether the user wants to reject the transaction.
     *
     * @return true if the transaction should be rejected.
     */
    @Override
    public boolean isRejected() {
        // This throws NoSuchElementException when no request type was given, so call it only after
        // areNecessaryParametersPresent returns true. Any request type that does not validate the
        // transaction counts as a rejection.
        return !requestType.orElseThrow().isTransactionValidated();
    }

}
