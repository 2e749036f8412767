/*
 * Wires OATH OTP checking into a private Guice module. The token verifier is built from the
 * config's OATH OTP settings, and the type of those settings' challenge handler decides how long
 * OTP history is kept. Only the AuthenticationMethod and the OtpVerificationService binding are
 * exposed; the TokenVerifier and OtpHistoryService stay private to this module. The class is
 * abstract and provides no CommonOathOtpCheckConfig itself, so that binding must come from a
 * subclass or the parent injector.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.ChallengeHandler;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.HotpChallengeHandler;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpTokenVerifier;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.TotpChallengeHandler;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.flow.shared.application.configuration.oath.CommonOathOtpCheckConfig;
import com.taldezo.iam.flow.shared.domain.service.otp.NoOtpHistoryService;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpHistoryService;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpHistoryServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpVerificationService;
import com.taldezo.iam.flow.shared.domain.service.otp.TokenVerifierAdapter;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.time.Duration;

public abstract class CommonOathOtpCheckModule extends PrivateModule {

	@Provides
	TokenVerifier provideTokenVerifier(CommonOathOtpCheckConfig config) {
		// No scope is set, so each injection builds a new verifier from the same settings.
		return new OathOtpTokenVerifier(config.getOathOtpSettings());
	}

	/**
	 * The configured id is resolved to an AuthenticationMethod through the factory and exposed to
	 * the parent injector.
	 */
	@Exposed
	@Provides
	AuthenticationMethod provideAuthenticationMethod(CommonOathOtpCheckConfig config) {
		return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
	}

	@Provides
	OtpHistoryService provideOtpHistoryService(
			CommonOathOtpCheckConfig config, 
			Provider<StateRepository> stateRepository) {
		
		ChallengeHandler challengeHandler = config.getOathOtpSettings().getChallengeHandler();
		// Counter-based HOTP gets no history store, while time-based TOTP keeps history sized from
		// its window. The settings are passed as a supplier and the repository as a Provider, so
		// both are evaluated only when the service asks for them.
		if (challengeHandler instanceof TotpChallengeHandler totpHandler) {
			return new OtpHistoryServiceImpl(
					() -> OtpHistoryServiceImpl.OtpHistoryServiceSettings.settingsForWindowSize(totpHandler.getWindowsSize()), 
					stateRepository);
		} else if (challengeHandler instanceof HotpChallengeHandler) {
			return new NoOtpHistoryService();
		} else {
			// fallback for any other challenge handler: keep the OTP history for 10 minutes
			return new OtpHistoryServiceImpl(
					() -> new OtpHistoryServiceImpl.OtpHistoryServiceSettings(Duration.ofMinutes(10)),
					stateRepository);
		}

	}

	@Override
	protected void configure() {
		bind(OtpVerificationService.class).to(TokenVerifierAdapter.class);
		expose(OtpVerificationService.class);
	}
}
