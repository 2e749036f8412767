/*
 * Collects the parameters of an online signing callback from an HTTP request into optional fields.
 * extractFromRequest reads each parameter once and converts it. Callers should check
 * areNecessaryParametersPresent first, because isRejected unwraps the request type and fails when
 * it is absent.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.impl.cronto.CrontoSignSwissOnlineTransaction;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class CrontoSignSwissVascoOnlineTransaction implements CrontoSignSwissOnlineTransaction
{
    private static final String REQUEST_TYPE_PARAM = "service";
    private static final String SIGNATURE_PARAM = "signature";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String SEQUENCE_NUMBER = "sequenceNumber";
    private static final String TRANSACTION_ID_PARAM = "transactionID";

    private final Optional<RequestType> requestType;
    private final Optional<String> serialNumber;
    private final Optional<Integer> sequenceNumber;
    private final Optional<CrontoOtp> signature;
    private final Optional<String> transactionId;

    public static CrontoSignSwissVascoOnlineTransaction extractFromRequest( HttpServletRequest request )
    {
        // A non-numeric sequenceNumber makes Integer.parseInt throw NumberFormatException out of
        // this method. The signature is sanitized before it is wrapped in a CrontoOtp.
        return builder().requestType( RequestType.fromTransactionType( ServletUtils.getOptionalRequestParameter( request, REQUEST_TYPE_PARAM ) ) )
            .serialNumber( ServletUtils.getOptionalRequestParameter( request, SERIAL_NUMBER ) )
            .sequenceNumber( ServletUtils.getOptionalRequestParameter( request, SEQUENCE_NUMBER )
                .map( Integer::parseInt ) )
            .signature( ServletUtils.getOptionalRequestParameter( request, SIGNATURE_PARAM )
                .map( CrontoUtils::sanitizeOnlineValidationOtp )
                .map( CrontoOtp::new ) )
            .transactionId( ServletUtils.getOptionalRequestParameter( request, TRANSACTION_ID_PARAM ) )
            .build();
    }

    @Override
    public boolean areNecessaryParametersPresent()
    {
        // The signature and transactionID parameters are not required for a callback to count as
        // complete.
        return requestType.isPresent() && sequenceNumber.isPresent() && serialNumber.isPresent();
    }

    @Override
    public Optional<RequestType> getRequestType()
    {
        return requestType;
    }

    @Override
    public boolean isRejected()
    {
        // orElseThrow throws NoSuchElementException when the service parameter was missing.
        return !requestType.orElseThrow()
            .isTransactionValidated();
    }
}
