/*
 * Implements flow-binding token retrieval by passing each request straight to the Auth API
 * enrollment service. The enrollment service is reached through an injected Provider, and the only
 * state is that provider. Each call hands over its arguments unchanged and returns the enrollment
 * service's Result without changes.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.time.Duration;
import java.util.List;

public class Airlock2FAFlowBindingServiceImpl implements Airlock2FAFlowBindingService {

    /**
     * A Provider, not the service itself, so each call asks for the enrollment service through
     * get(), after construction.
     */
    private final Provider<Airlock2FAAuthApiEnrollmentService> enrollmentService;

    /**
     * Lombok's builder is generated from this constructor, so a builder can also create the object
     * with a provider supplied directly.
     */
    @Inject
    @Builder
    public Airlock2FAFlowBindingServiceImpl(Provider<Airlock2FAAuthApiEnrollmentService> enrollmentService) {
        this.enrollmentService = enrollmentService;
    }

    @Override
    public Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryGetFlowBindingToken(
            Airlock2FAActivationCode activationCode, Duration flowBindingTokenValidity) {
        // Any Futurae error stays inside the returned Result, and nothing is thrown or logged
        // here.
        return enrollmentService.get().tryCreateFlowBindingToken(activationCode, flowBindingTokenValidity);
    }

    @Override
    public Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryGetRecoveryFlowBindingToken(
            List<Airlock2FADeviceId> deviceIds, Duration flowBindingTokenValidity) {
        // The device id list is passed on unchanged. Any validation, such as for an empty list, is
        // left to the enrollment service.
        return enrollmentService.get().tryCreateRecoveryFlowBindingToken(deviceIds, flowBindingTokenValidity);
    }

}
