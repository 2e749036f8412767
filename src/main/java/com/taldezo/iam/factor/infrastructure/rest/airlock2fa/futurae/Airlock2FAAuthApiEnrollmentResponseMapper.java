/*
 * Static, non-instantiable converters from the remote enrollment API's transfer objects into
 * domain enrollment types. mapEnrollmentSessionFromResponse wraps each response field in its value
 * type to build an enrollment session, and allows the short activation code to be absent.
 * mapEnrollmentStatusFromResponse turns the result string into a success, expired or pending
 * status, and rejects any other value.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUniversalLink;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollmentId;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentSession;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiEnrollmentResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiEnrollmentStatusResponse;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId.airlock2FAAccountId;
import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId.airlock2FADeviceId;
import static com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode.airlock2FAActivationCode;
import static com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus.expiredEnrollmentStatus;
import static com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus.pendingEnrollmentStatus;
import static com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus.successfulEnrollmentStatus;
import static java.util.Optional.ofNullable;

public final class Airlock2FAAuthApiEnrollmentResponseMapper {

  /**
   * Fields are passed in the constructor's order: account id from the user id, activation code,
   * optional short code, URI, QR code URL, enrollment id, universal link. Only the short code is
   * null-checked here; every other field goes to its factory or constructor as received.
   */
  public static Airlock2FAEnrollmentSession mapEnrollmentSessionFromResponse(final FuturaeAuthApiEnrollmentResponse response) {
    return new Airlock2FAEnrollmentSession(airlock2FAAccountId(response.getUserId()),
        airlock2FAActivationCode(response.getActivationCode()),
        mapActivationCodeShort(response),
        new Airlock2FAActivationUri(response.getActivationCodeUri()),
        new Airlock2FAQrCodeUrl(response.getActivationQrCodeUrl()),
        new Airlock2FAEnrollmentId(response.getEnrollmentId()),
        new Airlock2FAActivationUniversalLink(response.getActivationUniversalLink()));
  }

  /**
   * Yields null rather than an Optional when the response has no short code, so the resulting
   * session can hold a null short code. A present value is wrapped by the value type's factory.
   */
  private static Airlock2FAActivationCodeShort mapActivationCodeShort(FuturaeAuthApiEnrollmentResponse response) {
    return ofNullable(response.getActivationCodeShort())
        .map(Airlock2FAActivationCodeShort::airlock2FAActivationCodeShort)
        .orElse(null);
  }

  /**
   * Matching is exact and case-sensitive. "success" yields a status carrying the device id, while
   * "expired" and "pending" yield statuses without one. Any other string, such as "SUCCESS" or
   * "failed", throws FailureException, and a null result makes the string switch throw
   * NullPointerException.
   */
  public static Airlock2FAEnrollmentStatus mapEnrollmentStatusFromResponse(FuturaeAuthApiEnrollmentStatusResponse response) {
    final Airlock2FAEnrollmentStatus status;
    switch (response.getResult()) {
      case "success" -> status = successfulEnrollmentStatus(airlock2FADeviceId(response.getDeviceId()));
      case "expired" -> status = expiredEnrollmentStatus();
      case "pending" -> status = pendingEnrollmentStatus();
      default -> throw new FailureException("Cannot parse Futurae enrollment result code");
    }

    return status;
  }

  /**
   * Throwing AssertionError keeps the class from being instantiated, even through reflection.
   */
  private Airlock2FAAuthApiEnrollmentResponseMapper() {
    throw new AssertionError();
  }

}
