/*
 * Subscribes the logged-in-from-new-device configuration to domain events by class name. It
 * matches incoming events against one fixed canonical name and reports that same name as its
 * subscribed class.
 */
package com.taldezo.iam.authentication.domain.service.newdevice;

import com.taldezo.iam.authentication.application.configuration.newdevice.LoggedInFromNewDeviceEventConfig;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;

import jakarta.inject.Inject;

/**
 * Subscribe to the logged in from new device event.
 *
 */
@LogicForConfig(LoggedInFromNewDeviceEventConfig.class)
public final class LoginFromNewDeviceSubscribedEvent implements LoginappSubscribedEvent {

	/**
	 * Used both for matching and for reporting the subscription, so the two cannot diverge.
	 */
	private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.LoginFromNewDeviceEvent";

	private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

	/**
	 * Creates a {@link LoginFromNewDeviceSubscribedEvent}.
	 */
	@Inject
	public LoginFromNewDeviceSubscribedEvent() {
	}

	@Override
	public boolean canHandle(DomainEvent event) {
		// Matching is delegated entirely to the class-name handler built from the same constant.
		return classNameHandler.canHandle(event);
	}

	@Override
	public String subscribedEventClass() {
		return CANONICAL_NAME;
	}
}
