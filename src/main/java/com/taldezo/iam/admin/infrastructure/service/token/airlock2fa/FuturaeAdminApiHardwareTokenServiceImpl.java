/*
 * Wraps the Futurae Admin API calls that act on hardware tokens: search, assignment to an account,
 * archiving and synchronization. Each method gets its request from the request factory and sends
 * it on the shared RestClient. Search and assignment parse the response body through
 * FuturaeResponseReader. Archive and synchronize instead turn the HTTP status into an optional
 * error enum, where empty means success, and throw for any status they do not list. When the
 * settings forbid sharing tokens, search also passes each returned token to
 * MultipleAssignmentHelper, which logs a warning for tokens enrolled on several devices.
 */
package com.taldezo.iam.admin.infrastructure.service.token.airlock2fa;

import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAHardwareTokenSettings;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAAdminApiHardwareTokenService;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestClientException;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenArchiveError;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenSynchronizeError;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareTokenSynchronizationPasscodes;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenFilter;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiHardwareTokenResponseMapper;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminApiHardwareTokenAssignmentResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminUserHardwareTokensResponse;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

/**
 * API Client for administrative actions which target hardware tokens / hardware devices.
 */
@SuppressWarnings("java:S1610")
public final class FuturaeAdminApiHardwareTokenServiceImpl implements Airlock2FAAdminApiHardwareTokenService {

    private static final ELogger LOG = ELoggerFactory.getLogger(FuturaeAdminApiHardwareTokenServiceImpl.class);

    private final RestClient restClient;
    private final FuturaeAdminApiRequestFactory requestFactory;
    /**
     * Consulted only in searchTokens, to decide whether multiple-assignment warnings are logged.
     */
    private final Airlock2FAHardwareTokenSettings hardwareTokenSettings;

    @Inject
    public FuturaeAdminApiHardwareTokenServiceImpl(
            RestClient restClient,
            FuturaeAdminApiRequestFactory requestFactory,
            Airlock2FAHardwareTokenSettings hardwareTokenSettings
    ) {
        this.restClient = restClient;
        this.requestFactory = requestFactory;
        this.hardwareTokenSettings = hardwareTokenSettings;
    }

    /**
     * Queries the hardware tokens.
     *
     * @param filter input for the query.
     * @return list of hardware tokens.
     */
    @Override
    public List<Airlock2FAAdminHardwareToken> searchTokens(Airlock2FAHardwareTokenFilter filter) {
        // The response may carry no token list at all, which is handled below.
        var response = getHardwareTokens(filter);
        // A null token list yields an empty result instead of an exception.
        if (response.getTokens() != null) {
            // The warnings are logging only, so tokens enrolled on several devices are still
            // returned and mapped.
            if (!hardwareTokenSettings.shareHardwareTokensAmongUsers()) {
                response.getTokens().forEach(MultipleAssignmentHelper::warnOnMultipleAssignments);
            }
            return FuturaeAdminApiHardwareTokenResponseMapper.mapToTokens(response.getTokens());
        }
        return List.of();
    }

    /**
     * Assigns a hardware token to an account
     *
     * @param accountId the account to assign the hardware token to
     * @param tokenId   the hardware token to assign
     * @return the Futurae internal device ID of the newly assigned hardware token
     * @throws Airlock2FAAdminApiException if the request fails for any reason
     */
    @Override
    public Airlock2FADeviceId assignTokenToAccount(Airlock2FAAccountId accountId, Airlock2FAHardwareTokenId tokenId) throws Airlock2FAAdminApiException {
        // The factory builds the assignment request from both IDs; this method only interprets the
        // reply.
        RestRequest request = requestFactory.createHardwareTokenAssignmentRequest(accountId, tokenId);

        LOG.debug("Assigning hardware token %s to Futurae user %s.".formatted(tokenId.getId(), accountId.getId()));

        try {
            // An unreadable or error body becomes an Airlock2FAAdminApiException inside the
            // handler. Only the device ID from the reply is kept.
            return restClient.read(request, response -> {
                var responseBody = FuturaeResponseReader.readResponse(response, FuturaeAdminApiHardwareTokenAssignmentResponse.class, request)
                        .orElseThrow(Airlock2FAAdminApiException::new);
                return Airlock2FADeviceId.airlock2FADeviceId(responseBody.getDeviceId());
            });
        } catch (RestClientException | FuturaeErrorResponseException e) {
            throw Airlock2FAAdminApiException.airlock2FAAdminException("Error during hardware token assignment", e);
        }
    }

    /**
     * Archives a hardware token.
     * If the hardware currently has a user assigned, it will be removed as well.
     *
     * @param tokenId the token to archive
     * @return the reason why the archiving failed, or empty if it succeeded
     * @throws Airlock2FAAdminApiException if the archiving failed for an unknown reason
     */
    @Override
    public Optional<HardwareTokenArchiveError> archiveToken(Airlock2FAHardwareTokenId tokenId) {
        RestRequest request = requestFactory.archiveHardwareTokenRequest(tokenId);

        LOG.debug("Archiving hardware token %s.".formatted(tokenId.getId())); // NOSONAR S2629

        try {
            return restClient.read(request, response -> {
                // A 410 Gone is treated exactly like 200 OK, so both return an empty Optional.
                if (response.status() == Response.Status.OK.getStatusCode() || response.status() == Response.Status.GONE.getStatusCode()) {
                    return Optional.empty();
                }
                // Both 404 and 400 map to NOT_FOUND, so callers cannot tell these two statuses
                // apart.
                if (response.status() == Response.Status.NOT_FOUND.getStatusCode() || response.status() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    return Optional.of(HardwareTokenArchiveError.NOT_FOUND);
                }
                if (response.status() == Response.Status.FORBIDDEN.getStatusCode()) {
                    return Optional.of(HardwareTokenArchiveError.ASSIGNED_TO_DIFFERENT_SERVICE);
                }

                // Any status not listed above throws; a 500, for example, ends here with the code
                // in the message.
                throw Airlock2FAAdminApiException.airlock2FAAdminException("Unexpected status code when archiving hardware token: " + response.status());
            });
        } catch (RestClientException | FuturaeErrorResponseException e) {
            // Wraps the same two exception types in the same way as assignTokenToAccount.
            throw Airlock2FAAdminApiException.airlock2FAAdminException("Error during hardware token assignment", e);
        }
    }

    /**
     * Synchronize a hardware token if possible.
     * Returns the reason in case of failure, e.g. an unknown token id.
     */
    @Override
    public Optional<HardwareTokenSynchronizeError> synchronizeToken(
            Airlock2FAHardwareTokenId tokenId,
            Airlock2FAAdminHardwareTokenSynchronizationPasscodes passcodes
    ) {
        RestRequest request = requestFactory.synchronizeHardwareTokenRequest(tokenId, passcodes);

        LOG.debug("Synchronizing hardware token %s.".formatted(tokenId.getId())); // NOSONAR S2629

        // Unlike archiveToken, there is no catch here, so exceptions from the client reach the
        // caller as thrown.
        return restClient.read(request, response -> {
            if (response.status() == Response.Status.OK.getStatusCode()) {
                return Optional.empty();
            }
            // Status mapping: 200 is success, 404 is NOT_FOUND, 400 is GENERIC_FAILURE, 403 is
            // ASSIGNED_TO_DIFFERENT_SERVICE and 410 is ARCHIVED. Note that archiveToken maps 400
            // to NOT_FOUND and 410 to success instead.
            if (response.status() == Response.Status.NOT_FOUND.getStatusCode()) {
                return Optional.of(HardwareTokenSynchronizeError.NOT_FOUND);
            }
            if (response.status() == Response.Status.BAD_REQUEST.getStatusCode()) {
                return Optional.of(HardwareTokenSynchronizeError.GENERIC_FAILURE);
            }
            if (response.status() == Response.Status.FORBIDDEN.getStatusCode()) {
                return Optional.of(HardwareTokenSynchronizeError.ASSIGNED_TO_DIFFERENT_SERVICE);
            }
            if (response.status() == Response.Status.GONE.getStatusCode()) {
                return Optional.of(HardwareTokenSynchronizeError.ARCHIVED);
            }

            // Any other status, such as 500, throws with the code in the message.
            throw Airlock2FAAdminApiException.airlock2FAAdminException("Unexpected status code when synchronizing hardware token: " + response.status());
        });
    }

    private FuturaeAdminUserHardwareTokensResponse getHardwareTokens(Airlock2FAHardwareTokenFilter filter) {
        RestRequest request = requestFactory.getHardwareTokensRequest(filter);

        // The request's string form is included in the error text, so the filter that was used
        // shows up in the failure.
        return invokeAndMap(request, "Could not retrieve hardware tokens, Request: " + request);
    }

    /**
     * Fixed to the token-list response type, which is the only type this class reads through the
     * shared path.
     */
    private FuturaeAdminUserHardwareTokensResponse invokeAndMap(RestRequest request, String errorInfo) {
        return restClient.read(request, response -> FuturaeResponseReader.readResponse(response, FuturaeAdminUserHardwareTokensResponse.class, request)
                .orElseThrow(e -> new Airlock2FAAdminApiException(errorInfo, e)));
    }
}
