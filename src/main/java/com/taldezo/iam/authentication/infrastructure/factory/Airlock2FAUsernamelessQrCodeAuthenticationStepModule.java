/*
 * Wires the Guice bindings for a usernameless Airlock 2FA step that authenticates with a QR code.
 * Provider methods turn the step's configuration into the step session, the shared 2FA settings
 * and the step settings. configure() then adds the service bindings on top of those of the base
 * module. Only the members marked exposed, or passed to expose(), can be seen outside this private
 * module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUsernamelessQrCodeAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUsernamelessQrCodeAuthenticationStepSession;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUsernamelessStepSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatusSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationStatusService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.time.Duration;
import java.util.Optional;

/**
 * Step module for an Airlock 2FA username less authentication step with a QR code.
 */
@ModuleForConfig(Airlock2FAUsernamelessQrCodeAuthenticationStepConfig.class)
public final class Airlock2FAUsernamelessQrCodeAuthenticationStepModule extends Airlock2FAModuleForConfigBase {

	/**
	 * Returns an Optional rather than the session itself, so code that injects it has to deal with
	 * the step session not being there.
	 */
	@Exposed
	@Provides
	Optional<Airlock2FAUsernamelessQrCodeAuthenticationStepSession> provideAirlock2FAUsernamelessQrCodeAuthenticationStepSession(
			FlowSession flowSession) {
		return StepSessionModuleHelper.tryRetrieveStepSession(flowSession,
				Airlock2FAUsernamelessQrCodeAuthenticationStepSession.class);
	}

	/**
	 * The 2FA settings come straight from the step config. Other providers in this module also
	 * inject them, for example to get the payload encryption settings and the lock-on-fraud flag.
	 */
	@Exposed
	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2FAUsernamelessQrCodeAuthenticationStepConfig config) {
		return config.getAirlock2faSettings();
	}

	@Exposed
	@Provides
	Airlock2FAUsernamelessStepSettings provideAirlock2FAUsernamelessQrCodeAuthenticationStepSettings(
			Airlock2FAUsernamelessQrCodeAuthenticationStepConfig config,
			Airlock2FASettings airlock2FASettings) {
		// Converts raw config values into typed settings. For example, a QR code validity of 120
		// becomes a Duration of two minutes. A null timeout goto becomes Optional.empty(), so no
		// timeout target is set. The device settings list only the USERNAMELESS_QR_CODE factor as
		// their priority.
		return new Airlock2FAUsernamelessStepSettings(config.getMaxRenewals(),
				Duration.ofSeconds(config.getQrCodeValidity()),
				Optional.ofNullable(config.getTimeoutGoto())
						.map(StepIdConfig::getId),
				new Airlock2FADeviceSettings(Airlock2FAFactorPriority.of(Airlock2FAFactor.USERNAMELESS_QR_CODE),
						config.getCooldownSettings(),
						airlock2FASettings.getPayloadEncryptionSettings()));
	}

	/**
	 * Not exposed, so only bindings inside this module can inject it. It carries just the
	 * lock-on-fraud flag from the 2FA settings.
	 */
	@Provides
	AuthenticationStatusSettings provideAuthenticationStatusSettings(Airlock2FASettings airlock2FASettings) {
		return new AuthenticationStatusSettings(airlock2FASettings.isLockUserOnFraud());
	}

	@Override
	protected void configure() {
		// Calls the base configure() first, so the bindings of the base module are kept alongside
		// the ones added below.
		super.configure();

		// The explicit binding creates this class inside this private module, where it can reach
		// the private bindings.
		bind(FuturaeAuthenticationRequestFactory.class);
		bind(Airlock2FAAuthenticationService.class).to(Airlock2FAAuthenticationServiceImpl.class);
		expose(Airlock2FAAuthenticationService.class);
		bind(AuthenticationStatusService.class);
		expose(AuthenticationStatusService.class);
		// Bound but not exposed, so the QR code reader implementation is only available to
		// bindings within this module.
		bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);
	}

}
