/*
 * Wires the Airlock 2FA activation step that binds the activation to the flow. It builds on the
 * common activation step module and adds the flow binding and activation service bindings. Its
 * providers derive the 2FA settings, the authentication method, the step session, the binding
 * token validity and the optional step ID from the step config.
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
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2faActivationTrustedSessionBindingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationFlowBindingSettings;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationFlowBindingStepSession;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAAuthTokenIdService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FADefaultActivationService;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.CommonAirlock2FAActivationStepModule;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Step module for Airlock 2FA Activation flow binding step.
 */
@ModuleForConfig(Airlock2faActivationTrustedSessionBindingStepConfig.class)
public final class AuthenticationAirlock2FAActivationFlowBindingStepModule
		extends CommonAirlock2FAActivationStepModule {

	@Override
	protected void configure() {
		// Keeps the bindings of the common activation module and adds the ones below.
		super.configure();
		bind(Airlock2FAFlowBindingService.class).to(Airlock2FAFlowBindingServiceImpl.class);
		expose(Airlock2FAFlowBindingService.class);
		bind(Airlock2FAActivationService.class).to(Airlock2FADefaultActivationService.class);
		expose(Airlock2FAActivationService.class);
		// Exposed so code outside this private module can inject the auth token ID service.
		expose(Airlock2FAAuthTokenIdService.class);
	}

	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2faActivationTrustedSessionBindingStepConfig config) {
		return config.getAirlock2faSettings();
	}

	@Exposed
	@Provides
	AuthenticationMethod provideAuthenticationMethod(Airlock2faActivationTrustedSessionBindingStepConfig config) {
		// Looks up the authentication method from the ID given in the step config.
		return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
	}

	@Exposed
	@Provides
	Airlock2FAActivationFlowBindingStepSession provideAirlock2FAActivationFlowBindingStepSession(FlowSession flowSession) {
		// Unlike the tryRetrieveStepSession variant, this returns the step session itself rather
		// than an Optional.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, Airlock2FAActivationFlowBindingStepSession.class);
	}

	@Provides
	@Exposed
	Airlock2FAActivationFlowBindingSettings provideAirlock2FAActivationFlowBindingSettings(
			Airlock2FASettings airlock2FASettings) {
		// Only the flow binding token validity duration is carried over from the 2FA settings.
		return new Airlock2FAActivationFlowBindingSettings(airlock2FASettings.flowBindingTokenValidityDuration());
	}

	@Provides
	Optional<StepId> provideStepId(
			Airlock2faActivationTrustedSessionBindingStepConfig config) {
		// The step ID is optional and is passed through from the config unchanged.
		return config.getStepId();
	}
}
