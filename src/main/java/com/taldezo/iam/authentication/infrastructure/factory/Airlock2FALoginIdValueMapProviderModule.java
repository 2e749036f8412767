/*
 * A Guice private module tied to the login ID value map provider configuration. Its single exposed
 * binding is the Airlock 2FA authentication step session, read from the current flow session.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FALoginIdValueMapProviderConfig;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStepSession;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(value = Airlock2FALoginIdValueMapProviderConfig.class)
/**
 * Provides the {@link Airlock2FAAuthenticationStepSession}, if available.
 */
public final class Airlock2FALoginIdValueMapProviderModule extends PrivateModule
{
	@Override
	protected void configure()
	{
	}


	/**
	 * This binding carries no scope, so every injection repeats the lookup in the flow session.
	 * Consumers receive an empty Optional when no such step session has been stored yet.
	 */
	@Exposed
	@Provides
	Optional<Airlock2FAAuthenticationStepSession> provideAirlock2FAAuthenticationStepSession(FlowSession flowSession)
	{
		return StepSessionModuleHelper.tryRetrieveStepSession(flowSession, Airlock2FAAuthenticationStepSession.class);
	}
}
