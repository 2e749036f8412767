/*
 * Declares the activation lifecycle. A session starts from the activation settings and a validity
 * duration, and enrollment status is polled with the account and activation code. The service is
 * then told whether the activation succeeded, expired, failed or was skipped. Only the success
 * handler receives the account and device ids; the other three get log data alone.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService;

import java.time.Duration;

public interface Airlock2FAActivationService {

    Airlock2FAActivationSession startActivation(Airlock2FAActivationSettings activationSettings, Duration validity);

    /**
     * This variant gives no Futurae error value back to the caller, unlike the Result-returning
     * variant below.
     */
    Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus checkEnrollmentStatus(Airlock2FAAccountId accountId,
            Airlock2FAActivationCode activationCode);

    /**
     * Returns a Futurae error response as the failure side of the Result, so callers can inspect
     * it without catching an exception.
     */
    Result<Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus, FuturaeErrorResponseException> tryCheckEnrollmentStatus(
            Airlock2FAAccountId accountId, Airlock2FAActivationCode activationCode);

    /**
     * This is the only outcome handler that gets the enrolled device's id.
     */
    void handleSuccess(Airlock2FAAccountId accountId, Airlock2FADeviceId deviceId, Airlock2FALogData logData);

    void handleExpired(Airlock2FALogData logData);

    void handleFailed(Airlock2FALogData logData);

    void handleSkipped(Airlock2FALogData logData);
}
