/*
 * Implements the admin enrollment service against the Futurae admin REST API. Each operation gets
 * a RestRequest from the injected request factory, runs it through RestClient.read with a handler
 * for the response, and gives decoded bodies to FuturaeAdminApiEnrollmentResponseMapper. Both
 * start methods go through invokeAndMap, which needs a readable body. getEnrollment and
 * deleteEnrollment check the HTTP status first, so a missing enrollment is logged and tolerated
 * instead of failing.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollment;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminEnrollmentResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminStartEnrollmentResponse;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

public final class FuturaeAdminApiEnrollmentServiceImpl implements Airlock2FAAdminApiEnrollmentService {

    private static final ELogger LOG = ELoggerFactory.getLogger(FuturaeAdminApiEnrollmentServiceImpl.class);
    private final RestClient restClient;
    private final FuturaeAdminApiEnrollmentRequestFactory adminApiRequestFactory;

    @Inject
    public FuturaeAdminApiEnrollmentServiceImpl(RestClient restClient,
            FuturaeAdminApiEnrollmentRequestFactory adminApiRequestFactory) {
        this.restClient = restClient;
        this.adminApiRequestFactory = adminApiRequestFactory;
    }

    @Override
    public Airlock2FAAdminApiEnrollmentService.StartEnrollmentAnswer startEnrollmentForNewUser(
            Optional<Airlock2FAAccountDisplayName> displayName, Airlock2FAActivationSettings activationSettings) {
        // An empty display name is passed through to the factory unchanged. The response is then
        // decoded and mapped like the existing-account case.
        var request = adminApiRequestFactory.startEnrollmentForNewUser(displayName, activationSettings);
        var futuraeResponse = invokeAndMap(request, FuturaeAdminStartEnrollmentResponse.class);
        return FuturaeAdminApiEnrollmentResponseMapper.mapFrom(futuraeResponse);
    }

    @Override
    public Airlock2FAAdminApiEnrollmentService.StartEnrollmentAnswer startEnrollmentForExistingAccount(
            Airlock2FAAccountId accountId, Airlock2FAActivationSettings activationSettings) {
        // Passes only the raw id string from the account id to the factory.
        var request = adminApiRequestFactory.startEnrollmentForExistingUser(accountId.getId(), activationSettings);
        var futuraeResponse = invokeAndMap(request, FuturaeAdminStartEnrollmentResponse.class);
        return FuturaeAdminApiEnrollmentResponseMapper.mapFrom(futuraeResponse);
    }

    @Override
    public Optional<Airlock2FAEnrollment> getEnrollment(Airlock2FAActivationCode activationCode) {
        RestRequest request = adminApiRequestFactory.getEnrollment(activationCode.getValue());
        // The mapping runs inside the read handler, so the response is only used while
        // RestClient.read is handling it.
        return restClient.read(request, response ->
        {
            // The 404 check comes before the body is read, so a missing enrollment is reported as
            // an empty Optional and its body never reaches the reader.
            if (response.statusInfo()
                    .equals(Response.Status.NOT_FOUND)) {
                LOG.info("Failed to fetch enrollment details. The enrollment on Futurae might no longer exist.");
                return Optional.empty();
            }

            // Any other status is given to FuturaeResponseReader. If it yields no value,
            // Airlock2FAAdminApiException is thrown.
            var result = FuturaeResponseReader.readResponse(response, FuturaeAdminEnrollmentResponse.class, request)
                    .orElseThrow(Airlock2FAAdminApiException::new);

            return Optional.of(FuturaeAdminApiEnrollmentResponseMapper.mapEnrollment(result));
        });
    }

    @Override
    public void deleteEnrollment(Airlock2FAActivationCode activationCode) {
        RestRequest request = adminApiRequestFactory.deleteEnrollment(activationCode.getValue());
        // Only the status is taken from the response; the body of a delete is never read.
        var status = restClient.read(request, RestResponse::statusInfo);

        // 404 (unknown activation code) and 410 (already deleted) are only logged, so calling this
        // again for the same code does not fail. Every status other than these and 200 throws
        // FailureException naming the status.
        if (status.equals(Response.Status.NOT_FOUND)) {
            LOG.info("Could not delete enrollment: invalid activation code: " + activationCode.getValue());
        } else if (status.equals(Response.Status.GONE)) {
            LOG.info("Could not delete enrollment: enrollment has already been deleted.");
        } else if (!status.equals(Response.Status.OK)) {
            throw new FailureException("Could not delete enrollment: HTTP status = " + status);
        }
    }

    /**
     * Generic read used by both start methods. An empty result from FuturaeResponseReader becomes
     * Airlock2FAAdminApiException rather than a null return.
     */
    private <T> T invokeAndMap(RestRequest request, Class<T> responseClass) {
        return restClient.read(request, response -> FuturaeResponseReader.readResponse(response, responseClass, request)
                .orElseThrow(Airlock2FAAdminApiException::new));
    }
}
