/*
 * Abstract base for Adminapp subscriber configurations tied to a user event, holding that event
 * and exposing it through getEvent for AdminappDomainEventSubscriberConfig.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.admin.api.application.configuration.event.AdminappDomainEventSubscriberConfig;
import com.taldezo.iam.common.application.configuration.event.AdminappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Common class for user event subscribers.
 */
@NoArgsConstructor(force = true)
@AllArgsConstructor
public abstract class AdminappUserEventSubscriberConfig implements AdminappDomainEventSubscriberConfig {
	/**
	 * Declared non-optional; subclasses set it through the all-arguments constructor, while the
	 * no-argument constructor leaves it null.
	 */
	@PluginProperty(description = "The user event about which the subscriber should be notified.", optional = false)
	private AdminappUserSubscribedEventConfig event;

	/**
	 * @return The configured user event.
	 */
	public AdminappUserSubscribedEventConfig getEvent() {
		return event;
	}

}
