/*
 * Converts the Futurae admin API's enrollment transfer objects into domain values and fails with
 * FailureException when a required value cannot be mapped. mapFrom builds a start-enrollment
 * answer from the QR code URL, the user id and an activation code that it pulls out of the
 * activation_code query parameter of the activation code URI. mapEnrollment builds a full
 * Airlock2FAEnrollment: it wraps nullable fields in Optionals and turns the status string into an
 * enum constant. The class holds no state and only has static methods.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollment;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollmentStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminEnrollmentResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminStartEnrollmentResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public final class FuturaeAdminApiEnrollmentResponseMapper {

    /**
     * Query parameter of the activation code URI that holds the activation code.
     */
    private static final String ACTIVATION_CODE_PARAMETER_NAME = "activation_code";

    /**
     * Only the activation code is parsed; the QR code URL and user id are wrapped as received. A
     * URI without exactly one activation_code parameter makes this throw FailureException.
     */
    public static Airlock2FAAdminApiEnrollmentService.StartEnrollmentAnswer mapFrom(FuturaeAdminStartEnrollmentResponse futuraeResponse)
            throws Airlock2FAAdminApiException {
        var activationQrCodeUrl = new Airlock2FAQrCodeUrl(futuraeResponse.getActivationQrCodeUrl());
        var activationCode = mapActivationCodeFromUriParameterActivationCode(futuraeResponse.getActivationCodeUri());
        var accountId = Airlock2FAAccountId.airlock2FAAccountId(futuraeResponse.getUserId());
        return new Airlock2FAAdminApiEnrollmentService.StartEnrollmentAnswer(activationQrCodeUrl, activationCode, accountId);
    }

    public static Airlock2FAEnrollment mapEnrollment(FuturaeAdminEnrollmentResponse futuraeResponse) {
        var activationQrCodeUrl = new Airlock2FAQrCodeUrl(futuraeResponse.getActivationQrCodeUrl());
        var activationCode = Airlock2FAActivationCode.airlock2FAActivationCode(futuraeResponse.getActivationCode());
        // A null short code becomes an empty Optional, so the factory method is only called on a
        // present value.
        var activationCodeShort = Optional.ofNullable(futuraeResponse.getActivationCodeShort())
                .map(Airlock2FAActivationCodeShort::airlock2FAActivationCodeShort);
        var activationCodeUri = new Airlock2FAActivationUri(futuraeResponse.getActivationQrCodeUrl());
        // The enrolled device id stays empty until the response carries one.
        var enrolledDeviceId = Optional.ofNullable(futuraeResponse.getEnrolledDeviceId())
                .map(Airlock2FADeviceId::airlock2FADeviceId);
        var status = mapStatus(futuraeResponse.getStatus());
        return Airlock2FAEnrollment.builder()
                .activationCode(activationCode)
                .appDeviceActivationUrl(activationCodeUri)
                .activationQrCodeUrl(activationQrCodeUrl)
                .activationCodeShort(activationCodeShort)
                .enrolledDeviceId(enrolledDeviceId)
                .status(status)
                .expires(futuraeResponse.getExpiresAt())
                .created(futuraeResponse.getCreatedAt())
                .build();
    }

    /**
     * Scans every enum constant and compares its getValue() with the received text by exact,
     * case-sensitive equals. An unknown or null status matches no constant and throws
     * FailureException instead of producing a default status.
     */
    private static Airlock2FAEnrollmentStatus mapStatus(String status) {
        return Stream.of(Airlock2FAEnrollmentStatus.values())
                .filter(airlock2FAEnrollmentStatus -> airlock2FAEnrollmentStatus.getValue().equals(status))
                .findFirst()
                .orElseThrow(() -> new FailureException("Mapping enrollment answer failed. Invalid status"));
    }

    private static Airlock2FAActivationCode mapActivationCodeFromUriParameterActivationCode(String activationCodeUri) {
        return Airlock2FAActivationCode.airlock2FAActivationCode(parseActivationCodeFromUriParameter(activationCodeUri));
    }

    /**
     * Looks the parameter up in the map from UrlUtils, using an empty list when it is absent.
     * Exactly one value is accepted: "...?activation_code=abc" gives "abc". No parameter (size 0)
     * or a repeated one (size 2) throws FailureException with the full URI in the message.
     */
    private static String parseActivationCodeFromUriParameter(String activationCodeUri) {
        var parameters = UrlUtils.extractUrlParameters(activationCodeUri);
        var activationCodeParameters = parameters.getOrDefault(ACTIVATION_CODE_PARAMETER_NAME, List.of());
        if (activationCodeParameters.size() != 1) {
            throw new FailureException("Activation code not found in activation code uri: \"" + activationCodeUri + "\"");
        }
        return activationCodeParameters.getFirst();
    }

    /**
     * Throws even when the constructor is reached by reflection, so no instance can ever exist.
     */
    private FuturaeAdminApiEnrollmentResponseMapper() {
        throw new AssertionError();
    }
}
