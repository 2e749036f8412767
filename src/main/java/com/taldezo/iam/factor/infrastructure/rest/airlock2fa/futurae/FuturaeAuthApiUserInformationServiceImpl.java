/*
 * Reads a user's 2FA account information from the auth API and changes the account display name.
 * Reading fetches the user record, and if any device has a blank display name, each such device is
 * renamed through the device management service on behalf of the current principal. The record is
 * then fetched again, and that second response is the one mapped. A 400 response on either fetch
 * yields no user. Display-name changes are sent as a POST, and an error response becomes a
 * FailureException.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.EmptyDeviceRenameData;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiDeviceResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiUserInformationResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

public final class FuturaeAuthApiUserInformationServiceImpl implements Airlock2FAUserInformationService {

    private final RestClient restClient;
    private final FuturaeAuthApiUserInformationRequestFactory requestFactory;
    /**
     * Both providers are resolved only when blank-named devices must be renamed, so a plain lookup
     * never touches the current principal or the device service.
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<Airlock2FAAuthApiDeviceManagementService> airlock2FADeviceManagementService;

    @Inject
    public FuturaeAuthApiUserInformationServiceImpl(@NonNull RestClient restClient,
            @NonNull FuturaeAuthApiUserInformationRequestFactory requestFactory, Provider<PrincipalInfo> user,
            Provider<Airlock2FAAuthApiDeviceManagementService> airlock2FADeviceManagementService) {
        this.restClient = restClient;
        this.requestFactory = requestFactory;
        this.user = user;
        this.airlock2FADeviceManagementService = airlock2FADeviceManagementService;
    }

    @Override
    public Optional<Airlock2FAUserInformation> getUser(Airlock2FAAccountId accountId) {
        // An absent first read short-circuits. Otherwise the response may trigger renames and a
        // second read.
        return getUserInformation(accountId).flatMap(response -> getAirlock2FAUserInformationAndRenameInvalidDeviceNames(accountId, response));
    }

    @Override
    public void modifyAccountDisplayName(Airlock2FAAccountId accountId, Airlock2FAAccountDisplayName accountDisplayName) {
        try {
            final RestRequest request = requestFactory.modifyUserRequest(accountId.getId(), accountDisplayName);

            // Only an error response matters here; the body of a successful response is not read.
            restClient.send(request, response -> FuturaeResponseReader.ifErrorResponseThrow(response, request,
                    cause -> new FailureException(String
                            .format("Failed to change account display name of Airlock 2FA account '%s'", accountId.getId()), cause)));

        } catch (JsonProcessingException e) {
            // Only a failure to serialize the request reaches this catch, while error responses
            // are raised from the send callback.
            throw Airlock2FAAuthenticationException
                    .airlock2FAAuthenticationException(String.format("Could not modify user with Airlock 2FA account %s", accountId), e);
        }
    }

    private Optional<FuturaeAuthApiUserInformationResponse> getUserInformation(Airlock2FAAccountId accountId) {
        final RestRequest request = requestFactory.usersRequest(accountId.getId());

        return restClient.read(request, response -> {
            // A 400 - Bad Request response yields no user information.
            if (response.status() == Response.Status.BAD_REQUEST.getStatusCode()) {
                return Optional.empty();
            }

            // Any other status goes through the shared reader, and an unreadable body throws
            // FailureException instead of returning empty. This keeps "no user" apart from a
            // broken response.
            return Optional.of(FuturaeResponseReader.<FuturaeAuthApiUserInformationResponse>readResponse(response, FuturaeAuthApiUserInformationResponse.class, request)
                    .orElseThrow(FailureException::new));
        });
    }

    private Optional<Airlock2FAUserInformation> getAirlock2FAUserInformationAndRenameInvalidDeviceNames(Airlock2FAAccountId accountId,
            FuturaeAuthApiUserInformationResponse response) {
        var devicesWithInvalidNames = findDevicesWithInvalidName(response);
        if (devicesWithInvalidNames.isEmpty()) {
            return Optional.of(Airlock2FAUserInformationResponseMapper.mapUser(accountId, response));
        } else {
            // Each blank-named device becomes a rename entry with its id and type, and a null type
            // becomes an empty Optional.
            devicesWithInvalidNames.stream()
                    .map(device -> new EmptyDeviceRenameData(device.getDeviceId(), Optional.ofNullable(device.getType())))
                    .forEach(airlock2FADeviceManagementService.get()
                            .renameInvalidDeviceDisplayName(user.get().getKnownIdentity().orElseThrow().providedUsername().getValue()));
            // The record is fetched again so the result reflects the new names. This second read
            // is not checked for blank names, so the method cannot loop.
            return getUserInformation(accountId).map(secondResponse -> Airlock2FAUserInformationResponseMapper.mapUser(accountId, secondResponse));
        }
    }

    private List<FuturaeAuthApiDeviceResponse> findDevicesWithInvalidName(FuturaeAuthApiUserInformationResponse response) {
        // A name that is empty or only whitespace, e.g. "  ", counts as invalid.
        return listDevices(response).stream().filter(device -> device.getDisplayName().isBlank()).toList();
    }

    private List<FuturaeAuthApiDeviceResponse> listDevices(FuturaeAuthApiUserInformationResponse response) {
        // A null device array is treated as no devices, so a user without devices maps straight
        // through.
        return response.getDevices() == null ? Collections.emptyList() : Arrays.asList(response.getDevices());
    }
}
