/*
 * Authentication step that verifies OATH one-time passwords through an OtpVerificationService.
 * initialize checks that a token exists and then waits for an OTP. checkOtp maps each verification
 * result to success, failure or another wait. Results are built by a factory bound to the OATH OTP
 * factor detail, and the service and method are resolved through providers on each call.
 */
package com.taldezo.iam.authentication.domain.model.oath;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.shared.application.configuration.oath.CommonOathOtpCheckConfig;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpAuthenticationStep;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpVerificationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

@LogicForConfig(CommonOathOtpCheckConfig.class)
public class OathOtpAuthenticationStepImpl implements OathOtpAuthenticationStep {

	private final Provider<OtpVerificationService> service;
	private final Provider<AuthenticationMethod> authMethod;

	@Inject
	@Builder
	public OathOtpAuthenticationStepImpl(Provider<OtpVerificationService> service,
			Provider<AuthenticationMethod> authMethod) {
		this.service = service;
		this.authMethod = authMethod;
	}

	@Override
	public AuthenticationStepResult initialize() {
		// Without a token the step fails at once and is flagged as not a failed factor, so no OTP
		// is requested.
		if (!service.get().hasToken()) {
			return stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN).isFailedFactor(false).build();
		}
		return stepResultFactory().stay(OathOtpStepActions.OATH_OTP_REQUIRED).build();
	}

	@Override
	public AuthenticationStepResult checkOtp(UnverifiedOtp otp) {
		OtpVerificationService.OtpVerificationResult result = service.get().verifyOtp(otp);
		return switch (result) {
			case OTP_ACCEPTED -> stepResultFactory().success().build();
			case OTP_REJECTED -> stepResultFactory().fail(OathOtpStepErrors.OATH_OTP_WRONG).build();
			// NEXT_OTP_REQUIRED keeps the step waiting for a further code instead of ending it.
			case NEXT_OTP_REQUIRED -> stepResultFactory().stay(OathOtpStepActions.NEXT_OATH_OTP_REQUIRED).build();
			// An inactive token is treated like a missing one: the same generic error, not counted
			// as a failed factor.
			case TOKEN_INACTIVE -> stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN).isFailedFactor(false).build();
		};
	}

	public AuthenticationMethod getAuthenticationMethod() {
		return authMethod.get();
	}

	public String getDescription() {
		return "OATH OTP Authentication Step";
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// A new factory is obtained on each call, tied to the OATH OTP factor detail so every
		// result names that factor.
		return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_OATH);
	}
}
