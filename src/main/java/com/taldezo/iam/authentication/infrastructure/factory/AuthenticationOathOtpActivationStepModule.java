/*
 * Reuses the main OATH OTP activation step wiring and adds an OathOtpPersistingService bound to
 * the immediate persisting implementation.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.oath.OathOtpActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.service.oath.ImmediateOathOtpPersistingService;
import com.taldezo.iam.flow.shared.domain.service.oath.OathOtpPersistingService;
import com.taldezo.iam.flow.shared.infrastructure.factory.MainOathOtpActivationStepModule;

/**
 * This Guice Module configures the {@code OathOtpActivationStepConfig}.
 */
@ModuleForConfig(OathOtpActivationStepConfig.class)
public final class AuthenticationOathOtpActivationStepModule extends MainOathOtpActivationStepModule {

	@Override
	protected void configure() {
		// The parent's bindings are installed first; because the persisting service is bound here,
		// the parent must not bind the same key, or Guice reports a duplicate binding.
		super.configure();
		bind(OathOtpPersistingService.class).to(ImmediateOathOtpPersistingService.class);
		expose(OathOtpPersistingService.class);
	}
}
