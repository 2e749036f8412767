/*
 * Turns a raw REST response to a pre-authentication request into the domain pre-authentication
 * answer. The returned function parses the body into the pre-authentication transfer type and
 * passes it to the injected response mapper. An empty read becomes an authentication exception.
 * Blank device names come back as a failure result instead of an exception.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestResponse;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaePreAuthenticationResponse;

import jakarta.inject.Inject;

import java.util.function.Function;

public class FuturaeAuthApiPreAuthenticationAnswerReader {

    private final FuturaeAuthApiPreAuthenticationResponseMapper responseMapper;

    @Inject
    public FuturaeAuthApiPreAuthenticationAnswerReader(FuturaeAuthApiPreAuthenticationResponseMapper responseMapper) {
        this.responseMapper = responseMapper;
    }

    /**
     * The request is captured here and handed to the reader with each response. Nothing is read
     * until the returned function is applied to a response.
     */
    public Function<RestResponse, Result<Airlock2FAPreAuthenticationService.PreAuthenticationAnswer, DevicesWithInvalidName>> forPreAuth(RestRequest preAuthenticationRequest) {
        return response -> responseMapper.mapFrom(
                FuturaeResponseReader.<FuturaePreAuthenticationResponse>readResponse(response, FuturaePreAuthenticationResponse.class, preAuthenticationRequest).orElseThrow(
                        Airlock2FAAuthenticationException::new));
    }
}
