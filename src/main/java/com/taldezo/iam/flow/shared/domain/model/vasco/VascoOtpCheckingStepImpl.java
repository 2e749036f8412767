/*
 * Carries out the OTP check step by handing the work to the injected verification service and
 * turning its verdicts into step results. initialize runs first: it fails when the service has no
 * token and otherwise stays on the step, asking for an OTP. checkOtp then maps the verification
 * result onto success or a failure. Every result is built by a factory bound to the OTP_DIGIPASS
 * factor detail.
 */
package com.taldezo.iam.flow.shared.domain.model.vasco;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.shared.application.configuration.vasco.CommonVascoOtpCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpVerificationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(CommonVascoOtpCheckingStepConfig.class)
public class VascoOtpCheckingStepImpl implements VascoOtpCheckingStep {

    /**
     * Both dependencies are looked up through get() at each use rather than held as instances.
     */
    private final Provider<OtpVerificationService> service;
    private final Provider<AuthenticationMethod> authMethod;

    @Inject
    public VascoOtpCheckingStepImpl(Provider<OtpVerificationService> service, Provider<AuthenticationMethod> authMethod) {
        this.service = service;
        this.authMethod = authMethod;
    }


    @Override
    public AuthenticationStepResult initialize() {
        if (!service.get().hasToken()) {
            // This failure is flagged isFailedFactor(false), unlike the wrong-OTP failure in
            // checkOtp, which keeps the factory's default.
            return stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN)
                    .isFailedFactor(false).build();
        }
        // stay keeps the flow on this step and asks for an OTP through VASCO_OTP_REQUIRED.
        return stepResultFactory().stay(VascoOtpStepActions.VASCO_OTP_REQUIRED).build();
    }


    @Override
    public AuthenticationStepResult checkOtp(UnverifiedOtp unverifiedOtp) {
        OtpVerificationService.OtpVerificationResult otpCheckingResult = service.get().verifyOtp(unverifiedOtp);
        return switch (otpCheckingResult) {
            case OTP_ACCEPTED -> stepResultFactory().success().build();
            case OTP_REJECTED -> stepResultFactory().fail(VascoOtpStepErrors.VASCO_OTP_WRONG).build();
            case TOKEN_INACTIVE -> stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN)
                    .isFailedFactor(false).build();
            // This step does not handle a result that asks for a further OTP, so the call ends
            // with a FailureException.
            case NEXT_OTP_REQUIRED ->
                    throw new FailureException("Unexpected token check result: " + otpCheckingResult);
        };
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    public String getDescription() {
        return "Vasco OTP Checking Step";
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // A new factory is created on each call, and every result of this step carries the
        // OTP_DIGIPASS factor detail.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_DIGIPASS);
    }
}
