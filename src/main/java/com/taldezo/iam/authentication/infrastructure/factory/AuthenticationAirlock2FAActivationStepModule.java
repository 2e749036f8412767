/*
 * Wires an Airlock 2FA activation step in an authentication flow from an
 * Airlock2FAActivationStepConfig. The config is the only input: one provider passes its
 * Airlock2FASettings to bindings inside this module, and another flattens config and settings into
 * an exposed Airlock2FAActivationStepSettings. configure() first installs the parent module's
 * bindings, then binds and exposes the skip check, the flow-binding service and the activation
 * service implementations.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.domain.model.airlock2fa.ActivationStepSkipCheckForAuthFlow;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingServiceImpl;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FAActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStepSettings;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStepSkipCheck;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FADefaultActivationService;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.CommonAirlock2FAActivationStepModule;
import com.google.inject.Exposed;
import com.google.inject.Provides;

/**
 * This Guice Module configures the {@link Airlock2FAActivationStepConfig}.
 */
@ModuleForConfig(Airlock2FAActivationStepConfig.class)
public final class AuthenticationAirlock2FAActivationStepModule extends CommonAirlock2FAActivationStepModule {

	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2FAActivationStepConfig config) {
		return config.getAirlock2faSettings();
	}

	@SuppressWarnings("UnstableApiUsage")
	@Exposed
	@Provides
	Airlock2FAActivationStepSettings provideActivationStepSettings(Airlock2FAActivationStepConfig config) {
		// Three values come from the nested Airlock2FASettings and the rest come straight from the
		// config; the activation binding flag reflects only the on-screen activation setting.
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

	@Override
	protected void configure() {
		// The parent module's bindings are installed first so they sit alongside the ones added
		// here.
		super.configure();
		// Unlike the additional activation step module, which uses a check that never skips, this
		// one uses the authentication-flow implementation.
		bind(Airlock2FAActivationStepSkipCheck.class)
			.to(ActivationStepSkipCheckForAuthFlow.class);
		expose(Airlock2FAActivationStepSkipCheck.class);
		bind(Airlock2FAFlowBindingService.class)
			.to(Airlock2FAFlowBindingServiceImpl.class);
		expose(Airlock2FAFlowBindingService.class);
		bind(Airlock2FAActivationService.class)
			.to(Airlock2FADefaultActivationService.class);
		expose(Airlock2FAActivationService.class);
	}
}
