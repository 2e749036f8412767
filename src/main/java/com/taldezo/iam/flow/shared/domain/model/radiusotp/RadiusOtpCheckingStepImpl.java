/*
 * Checks a user-entered OTP by handing session creation, initialization and the OTP check itself
 * to the injected OtpCheckingAdapter, and passes each call a result factory built from the current
 * authentication method. The factor detail recorded on results is chosen from the method id: the
 * SecurID, hardware OTP and software OTP methods each map to their own detail, and any other id
 * maps to the generic RADIUS OTP detail.
 */
package com.taldezo.iam.flow.shared.domain.model.radiusotp;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.radiusotp.RadiusOtpAuthStepConfig;
import com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.otp.OtpCheckingAdapter;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

/**
 * Flow step to do authentication of SecurID, hardware or software OTP tokens via RADIUS with a user-provided OTP value.
 */
@LogicForConfig(RadiusOtpAuthStepConfig.class)
@Builder
public class RadiusOtpCheckingStepImpl implements GenericOtpCheckingStep {

	/**
	 * Both are resolved on each call, so every result factory reflects the authentication method
	 * current at that moment.
	 */
	private final Provider<OtpCheckingAdapter> otpCheck;
	private final Provider<AuthenticationMethod> authMethod;

	@Inject
	public RadiusOtpCheckingStepImpl(Provider<OtpCheckingAdapter> otpCheck, Provider<AuthenticationMethod> authMethod) {
		this.otpCheck = otpCheck;
		this.authMethod = authMethod;
	}

	@Override
	public Optional<StepSession> createSession() {
		return otpCheck.get().createSession();
	}

	@Override
	public AuthenticationStepResult initialize() {
		return otpCheck.get().initialize(stepResultFactory());
	}

	@Override
	public AuthenticationStepResult checkOtp(UnverifiedOtp otp) {
		return otpCheck.get().checkOtp(otp, stepResultFactory());
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return authMethod.get();
	}

	@Override
	public String getDescription() {
		// Fixed text, regardless of which OTP method is configured.
		return "Radius Otp Authentication Step";
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// The factory is rebuilt on every call; initialize and checkOtp both obtain it through
		// here.
		AuthenticationFactorDetail factorDetail = findFactorDetailForRadius(authMethod.get().getId());
		return AuthenticationStepResultFactory.forFactorDetail(factorDetail);
	}

	@VisibleForTesting
	static AuthenticationFactorDetail findFactorDetailForRadius(String method) {
		if (KnownAuthenticationMethods.SECURID.getId().equals(method)) {
			return KnownAuthenticationFactorDetail.OTP_SECURID;
		}
		if (KnownAuthenticationMethods.HW_OTP.getId().equals(method)) {
			return KnownAuthenticationFactorDetail.OTP_HARDWARE;
		}
		if (KnownAuthenticationMethods.SW_OTP.getId().equals(method)) {
			return KnownAuthenticationFactorDetail.OTP_SOFTWARE;
		}
		return KnownAuthenticationFactorDetail.OTP_RADIUS;
	}
}
