/*
 * Wires an Airlock 2FA activation step configured by Airlock2FAAdditionalActivationStepConfig, and
 * matches the main activation step module except for the skip check. The config supplies both the
 * exposed Airlock2FAActivationStepSettings and the private Airlock2FASettings. A provider method
 * supplies a skip check with an empty result, and configure() adds the parent's bindings plus the
 * exposed flow-binding and activation services.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAAdditionalActivationStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingServiceImpl;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStepSettings;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStepSkipCheck;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FADefaultActivationService;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.CommonAirlock2FAActivationStepModule;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * This Guice Module configures the {@link Airlock2FAAdditionalActivationStepConfig}.
 */
@ModuleForConfig(Airlock2FAAdditionalActivationStepConfig.class)
public final class AuthenticationAirlock2FAAdditionalActivationStepModule extends CommonAirlock2FAActivationStepModule {

	@SuppressWarnings("UnstableApiUsage")
	@Provides
	@Exposed
	Airlock2FAActivationStepSettings provideActivationStepSettings(Airlock2FAAdditionalActivationStepConfig config) {
		// Uses the same mapping as the main activation step module, but reads from the additional
		// step config; the activation binding flag reflects only on-screen activation.
		return Airlock2FAActivationStepSettings.builder()
			.enrollmentTimeout(config.getEnrollmentTimeout())
			.activationFlowBindingEnabled(config.getAirlock2faSettings().getTrustedSessionBindingForActivation()
				.isEnabledForOnScreenActivation())
			.flowBindingTokenValidity(config.getAirlock2faSettings().flowBindingTokenValidityDuration())
			.recoveryFlowBindingEnabled(config.getAirlock2faSettings().isTrustedSessionBindingForRecovery())
			.provideActivationCodeShortEnabled(config.isProvideActivationCodeShortEnabled())
			.shortLivedQrCodeSettings(config.getShortLivedOnlineQrCodeSettings())
			.build();
	}

	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2FAAdditionalActivationStepConfig config) {
		return config.getAirlock2faSettings();
	}

	/**
	 * The method reference compiles only if the skip check has a single abstract method that takes
	 * no arguments and returns an Optional, so each call yields an empty result.
	 */
	@Provides
	@Exposed
	Airlock2FAActivationStepSkipCheck provideAirlock2FAActivationStepSkipCheck() {
		// activation is never skipped, also not for users with registered devices
		return Optional::empty;
	}

	@Override
	protected void configure() {
		// The skip check is not bound here because the provider method above already binds it, and
		// Guice rejects a second binding for the same key.
		super.configure();
		bind(Airlock2FAFlowBindingService.class)
			.to(Airlock2FAFlowBindingServiceImpl.class);
		expose(Airlock2FAFlowBindingService.class);
		bind(Airlock2FAActivationService.class)
			.to(Airlock2FADefaultActivationService.class);
		expose(Airlock2FAActivationService.class);
	}
}
