/*
 * Supplies SAML2 defaults for two shared dependencies: events are attributed to the unknown event
 * source instance, and responses use the no-delay condition. The no-delay condition is bound as a
 * singleton, so one instance is shared by the injector.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.domain.model.event.UnknownEventSource;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.flow.shared.infrastructure.service.NoResponseDelayCondition;
import com.google.inject.PrivateModule;

import jakarta.inject.Singleton;

public class Saml2InfrastructureModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(EventSource.class).toInstance(UnknownEventSource.unknownEventSource());
		expose(EventSource.class);

		bind(ResponseDelayCondition.class).to(NoResponseDelayCondition.class).in(Singleton.class);
		expose(ResponseDelayCondition.class);
	}
}
