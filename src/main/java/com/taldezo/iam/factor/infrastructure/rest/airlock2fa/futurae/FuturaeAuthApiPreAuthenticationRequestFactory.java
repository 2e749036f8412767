/*
 * Builds the POST request that asks the auth API for a pre-authentication decision on one account,
 * sending the account's id as the body at the pre-auth path.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaePreAuthenticateRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

public final class FuturaeAuthApiPreAuthenticationRequestFactory {

    private final FuturaeRequestFactory futuraeRequestFactory;

    @Inject
    public FuturaeAuthApiPreAuthenticationRequestFactory(FuturaeRequestFactory futuraeRequestFactory) {
        this.futuraeRequestFactory = futuraeRequestFactory;
    }

    /**
     * Serializing the body can fail, which surfaces as the checked JsonProcessingException that
     * callers must handle.
     */
    public RestRequest preAuthenticateRequestFor(Airlock2FAAccountId accountId) throws JsonProcessingException {
        return futuraeRequestFactory.createPostRequest(FuturaeAuthApiAuthenticationPath.PRE_AUTH.path(), new FuturaePreAuthenticateRequest(accountId.getId()));
    }
}
