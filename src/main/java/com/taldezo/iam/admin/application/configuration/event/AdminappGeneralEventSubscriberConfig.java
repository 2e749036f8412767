/*
 * Holds the one setting shared by every Adminapp event subscriber configuration: the subscribed
 * event. Subclasses hand the event to the protected constructor from their own builders. The
 * forced no-args constructor is used for instances that are filled from configuration.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.admin.api.application.configuration.event.AdminappDomainEventSubscriberConfig;
import com.taldezo.iam.common.application.configuration.event.AdminappSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.NoArgsConstructor;

/**
 * Configuration for a Domain Event subscriber that listens for Adminapp events.
 */
@NoArgsConstructor(force = true)
public abstract class AdminappGeneralEventSubscriberConfig implements AdminappDomainEventSubscriberConfig {

	/**
	 * Required property. With the forced no-args constructor it stays null until the configuration
	 * supplies it.
	 */
	@PluginProperty(description = "The Adminapp event about which the subscriber should be notified.", optional = false)
	private AdminappSubscribedEventConfig event;

	/**
	 * Stores the event without checking it.
	 */
	protected AdminappGeneralEventSubscriberConfig(AdminappSubscribedEventConfig event) {
		this.event = event;
	}

	public AdminappSubscribedEventConfig getEvent() {
		return event;
	}
}
