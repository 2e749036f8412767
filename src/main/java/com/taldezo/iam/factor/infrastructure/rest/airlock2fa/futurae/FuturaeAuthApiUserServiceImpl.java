/*
 * Unenrolls one device from a 2FA account by sending a request built from the account and device
 * ids through the shared REST client. An error response becomes a FailureException naming the
 * device id. A JsonProcessingException while building the request becomes a FailureException with
 * a generic message.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiUserService;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

import lombok.NonNull;

public final class FuturaeAuthApiUserServiceImpl implements Airlock2FAAuthApiUserService {

    private final RestClient restClient;
    private final FuturaeAuthenticationRequestFactory requestFactory;

    @Inject
    public FuturaeAuthApiUserServiceImpl(@NonNull RestClient restClient,
            @NonNull FuturaeAuthenticationRequestFactory requestFactory) {
        this.restClient = restClient;
        this.requestFactory = requestFactory;
    }

    @Override
    public void unenrollDevice(Airlock2FAAccountId accountId, Airlock2FADeviceId airlock2FADeviceId) {
        try {
            // Only this step is covered by the catch for JsonProcessingException below; the send
            // reports errors through its own callback.
            final RestRequest request = requestFactory.unenrollDevice(accountId.getId(), airlock2FADeviceId.getId());

            // The callback only checks for an error response, and a successful one produces no
            // value.
            restClient.send(request, response -> FuturaeResponseReader.ifErrorResponseThrow(response, request,
                    cause -> new FailureException("Could not unenroll device with id: " + airlock2FADeviceId.getId(), cause)));

        } catch (JsonProcessingException e) {
            throw new FailureException("Unenroll of device failed", e);
        }
    }
}
