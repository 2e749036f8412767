/*
 * Carries out user operations against the remote admin REST API: it reads a user's attributes and
 * locks or unlocks an account. Each public method asks the request factory for a request keyed by
 * the account ID string and sends it through the shared rest client. An error response becomes an
 * Airlock2FAAdminApiException carrying a message for that operation. Lock and unlock build the
 * same kind of request and differ only in the target status.
 */
package com.taldezo.iam.factor.infrastructure.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserAttributes;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiUserResponseMapper;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminUserInformationResponse;

import jakarta.inject.Inject;

import lombok.NonNull;

public final class FuturaeAdminApiUserServiceImpl implements Airlock2FAAdminApiUserService {

    private final RestClient restClient;
    private final FuturaeAdminApiRequestFactory requestFactory;

    @Inject
    public FuturaeAdminApiUserServiceImpl(@NonNull RestClient restClient, @NonNull FuturaeAdminApiRequestFactory requestFactory) {
        this.restClient = restClient;
        this.requestFactory = requestFactory;
    }

    @Override
    public Airlock2FAUserAttributes getUserAttributes(Airlock2FAAccountId accountId) throws Airlock2FAAdminApiException {
        // Errors from the request surface as the admin API exception before the mapper runs; only
        // a parsed information response is mapped into attributes.
        return FuturaeAdminApiUserResponseMapper.mapToUserAccount(getUserInformation(accountId));
    }

    @Override
    public void lockUserAccount(Airlock2FAAccountId accountId) {
        // LOCKED_OUT here and ENABLED in unlockUserAccount are the only difference between the two
        // operations.
        invoke(requestFactory.lockUnlockUser(accountId.getId(), FuturaeAdminApiRequestFactory.UserStatus.LOCKED_OUT),
                String.format("Could not lock user with id %s", LogUtil.quote(accountId.getId())));
    }

    @Override
    public void unlockUserAccount(Airlock2FAAccountId accountId) {
        invoke(requestFactory.lockUnlockUser(accountId.getId(), FuturaeAdminApiRequestFactory.UserStatus.ENABLED),
                String.format("Could not unlock user with id %s", LogUtil.quote(accountId.getId())));
    }

    private FuturaeAdminUserInformationResponse getUserInformation(Airlock2FAAccountId accountId) {
        RestRequest request = requestFactory.getUserInformation(accountId.getId());
        // Unlike the lock and unlock messages, this error text also includes the request
        // description.
        return invokeAndMap(request, String.format("Could not get account information for user with id %s, request: %s",
                        LogUtil.quote(accountId.getId()), request.getDescription()),
                FuturaeAdminUserInformationResponse.class);
    }

    private void invoke(RestRequest request, String errorInfo) {
        // The handler only checks the response for an error, and the body is not read, so success
        // yields nothing.
        restClient.send(request, response -> FuturaeResponseReader.ifErrorResponseThrow(response,
                request, e -> new Airlock2FAAdminApiException(errorInfo, e)));
    }

    private <T> T invokeAndMap(RestRequest request, String errorInfo, Class<T> toClass) {
        // readResponse parses the body into toClass; its failure cause e is wrapped together with
        // errorInfo, so the caller gets either the parsed object or an admin API exception.
        return restClient.read(request, response -> FuturaeResponseReader.readResponse(response, toClass, request)
                .orElseThrow(e -> new Airlock2FAAdminApiException(errorInfo, e)));
    }
}
