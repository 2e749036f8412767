/*
 * Supplies shared infrastructure for the protected endpoints and exposes all three pieces: a
 * sessionless REST endpoint event source built from the configuration context, a request-scoped
 * response delay condition based on failures, and a no-op MaxFailedAttempts.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.NopMaxFailedAttempts;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.flow.shared.infrastructure.service.FailureResponseDelayCondition;
import com.taldezo.iam.login.domain.model.event.SessionlessRestEndpointEventSourceImpl;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class LoginProtectedInfrastructureModule extends PrivateModule {

	@Exposed
	@Provides
	EventSource provideSessionlessRestEndpointEventSource(ConfigurationContext configurationContext) {
		// Unscoped, so each injection builds a new event source from the current configuration
		// context.
		return SessionlessRestEndpointEventSourceImpl.sessionlessRestEndpointEventSource(configurationContext);
	}

	@Override
	protected void configure() {
		// Request scope gives each request its own delay condition, so one request's state does
		// not carry into the next.
		bind(ResponseDelayCondition.class)
				.to(FailureResponseDelayCondition.class)
				.in(RequestScoped.class);
		expose(ResponseDelayCondition.class);

		// A single instance is bound directly, so every injection shares that one object instead
		// of Guice constructing new ones.
		bind(MaxFailedAttempts.class).toInstance(new NopMaxFailedAttempts());
		expose(MaxFailedAttempts.class);
	}
}
