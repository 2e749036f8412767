/*
 * Wires the Airlock 2FA step that binds a recovery to a trusted session, driven by
 * Airlock2faRecoveryTrustedSessionBindingStepConfig. From the config it derives the
 * Airlock2FASettings, the authentication method and the optional step ID. The settings in turn
 * yield the exposed recovery flow-binding settings, and the step's session object is read out of
 * the current FlowSession. configure() adds the parent module's bindings, binds and exposes the
 * flow-binding and activation services, and also exposes the auth token ID service.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingServiceImpl;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2faRecoveryTrustedSessionBindingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FARecoveryFlowBindingSettings;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FARecoveryFlowBindingStepSession;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAAuthTokenIdService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FADefaultActivationService;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.CommonAirlock2FAActivationStepModule;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(Airlock2faRecoveryTrustedSessionBindingStepConfig.class)
public final class AuthenticationAirlock2FARecoveryFlowBindingStepModule extends CommonAirlock2FAActivationStepModule {

	/**
	 * These settings are kept private to this module, where they feed
	 * provideAirlock2FARecoveryFlowBindingSettings below.
	 */
	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2faRecoveryTrustedSessionBindingStepConfig config) {
		return config.getAirlock2faSettings();
	}

	@Exposed
	@Provides
	AuthenticationMethod provideAuthenticationMethod(Airlock2faRecoveryTrustedSessionBindingStepConfig config) {
		// AuthenticationMethodFactory looks up the method from the configured ID, and the result
		// is exposed so that bindings outside this module can inject it.
		return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
	}

	@Exposed
	@Provides
	Airlock2FARecoveryFlowBindingStepSession provideAirlock2FARecoveryFlowBindingStepSession(FlowSession flowSession) {
		// The provider is unscoped, so the step's own session object is fetched from the flow
		// session on every injection.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, Airlock2FARecoveryFlowBindingStepSession.class);
	}

	@Provides
	@Exposed
	Airlock2FARecoveryFlowBindingSettings provideAirlock2FARecoveryFlowBindingSettings(Airlock2FASettings settings) {
		// Only the flow-binding token validity duration is carried over from the
		// Airlock2FASettings.
		return new Airlock2FARecoveryFlowBindingSettings(settings.flowBindingTokenValidityDuration());
	}

	/**
	 * Not exposed, so only bindings inside this module can use the optional step ID.
	 */
	@Provides
	Optional<StepId> provideStepId(Airlock2faRecoveryTrustedSessionBindingStepConfig config) {
		return config.getStepId();
	}

	@Override
	protected void configure() {
		super.configure();
		bind(Airlock2FAFlowBindingService.class)
			.to(Airlock2FAFlowBindingServiceImpl.class);
		expose(Airlock2FAFlowBindingService.class);
		bind(Airlock2FAActivationService.class)
			.to(Airlock2FADefaultActivationService.class);
		expose(Airlock2FAActivationService.class);
		// expose() needs the key to be resolvable inside this private module; since it is not
		// bound here, it resolves through super.configure() or a just-in-time binding.
		expose(Airlock2FAAuthTokenIdService.class);
	}
}
