/*
 * Wires the terms of service step. It exposes the configured list of terms of service, the step's
 * TermsOfServiceStepSession taken from the current FlowSession, and a TermsOfServiceService. The
 * service is bound to the login-side AuthenticationTermsOfServiceServiceImpl, and inside this
 * module the implementation can inject the exposed config list and step session.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.termsofservice.TermsOfServiceStepConfig;
import com.taldezo.iam.flow.shared.domain.model.termsofservice.TermsOfServiceStepSession;
import com.taldezo.iam.flow.shared.domain.service.termsofservice.TermsOfServiceService;
import com.taldezo.iam.login.domain.service.termsofservice.AuthenticationTermsOfServiceServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(TermsOfServiceStepConfig.class)
public class TermsOfServiceStepModule extends PrivateModule {

	@Exposed
	@Provides
	List<TermsOfServiceConfig> provideTermsOfServicesConfigs(TermsOfServiceStepConfig config) {
		// The list is handed on as the config returns it, with no copy or filtering, so its order
		// and contents are the config's.
		return config.getTermsOfServices();
	}

	@Exposed
	@Provides
	TermsOfServiceStepSession provideTermsOfServicesStepSession(FlowSession flowSession) {
		// The step session is looked up again on each injection, so it follows the FlowSession
		// that is currently bound.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, TermsOfServiceStepSession.class);
	}

	@Override
	protected void configure() {
		// The shared flow interface gets the authentication-specific implementation, and only the
		// interface leaves the module.
		bind(TermsOfServiceService.class).to(AuthenticationTermsOfServiceServiceImpl.class);
		expose(TermsOfServiceService.class);
	}
}
