/*
 * Guice module that publishes the login app's configured domain-event subscribers, turning each
 * subscriber config into its runtime subscriber through PluginConfigToLogic. The single provider
 * method does all the work and is the only binding visible outside the module.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.infrastructure.event.ConfiguredEventSubscribers;
import com.taldezo.iam.login.api.application.configuration.event.LoginappDomainEventSubscriberConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Its inputs, the config collection and PluginConfigToLogic, must be injectable from the
 * surrounding injector.
 */
public final class LoginappConfiguredEventSubscribersModule extends PrivateModule {
	/**
	 * Rebuilt per request. Each subscriber config is mapped to its logic object, and the
	 * unmodifiable set drops equal duplicates. No configs yield an empty set.
	 */
	@Provides
	@Exposed
	@RequestScoped
	ConfiguredEventSubscribers provideConfiguredEventSubscribers(
			Collection<LoginappDomainEventSubscriberConfig> eventSubscribers,
			PluginConfigToLogic toLogic) {
		// The type witness fixes getLogic's result as a subscriber. A null from getLogic makes
		// toUnmodifiableSet throw NullPointerException.
		return ConfiguredEventSubscribers.configuredEventSubscribers(
				eventSubscribers.stream()
						.map(c -> toLogic.<DomainEventSubscriber<? extends DomainEvent>>getLogic(c))
						.collect(Collectors.toUnmodifiableSet())
		);
	}
	@Override
	protected void configure() {}
}
