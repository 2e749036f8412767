/*
 * Builds the response-handling functions for the two exchange-token calls. Each method captures
 * the outgoing RestRequest and returns a function that parses a RestResponse into the matching
 * Futurae transfer type through FuturaeResponseReader. It then converts the parsed body with the
 * injected FuturaeExchangeTokenResponseMapper.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestResponse;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeEnrollmentExchangeTokensResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeSessionExchangeTokensResponse;

import jakarta.inject.Inject;

import java.util.function.Function;

public class FuturaeExchangeTokenAnswerReaders {

    private final FuturaeExchangeTokenResponseMapper responseMapper;

    @Inject
    public FuturaeExchangeTokenAnswerReaders(final FuturaeExchangeTokenResponseMapper responseMapper) {
        this.responseMapper = responseMapper;
    }

    /**
     * If FuturaeResponseReader yields no mapped result, the session variant throws
     * Airlock2FAAuthenticationException.
     */
    public Function<RestResponse, Airlock2FAExchangeTokensAnswer> forSessionExchangeTokens(final RestRequest request) {
        return response -> FuturaeResponseReader.readResponse(response, FuturaeSessionExchangeTokensResponse.class, request)
                .mapResult(responseMapper::toExchangeTokensAnswer)
                .orElseThrow(Airlock2FAAuthenticationException::new);
    }

    /**
     * Same pipeline for enrollment tokens, except that a missing result throws FailureException
     * instead. Callers therefore see different exception types for the two flows.
     */
    public Function<RestResponse, Airlock2FAExchangeTokensAnswer> forEnrollmentExchangeTokens(final RestRequest request) {
        return response -> FuturaeResponseReader.readResponse(response, FuturaeEnrollmentExchangeTokensResponse.class, request)
                .mapResult(responseMapper::toExchangeTokensAnswer)
                .orElseThrow(FailureException::new);
    }
}
