/*
 * Subscribes both the login app and the admin app to the device-deleted event type named by
 * CANONICAL_NAME. It matches by comparing names as strings, so that event type is never referenced
 * as a class here.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.Airlock2FADeviceDeletedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(Airlock2FADeviceDeletedSubscribedEventConfig.class)
public class Airlock2FADeviceDeletedSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

	private static final String CANONICAL_NAME = "com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted";
	private final ClassNameEventHandler classNameHandler;

	@Inject
	public Airlock2FADeviceDeletedSubscribedEvent() {
		// The handler is built once per instance from the fixed name, so the no-argument injected
		// constructor needs no config.
		this.classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);
	}

	@Override
	public boolean canHandle(DomainEvent event) {
		return classNameHandler.canHandle(event);
	}

	@Override
	public String subscribedEventClass() {
		return CANONICAL_NAME;
	}
}
