/*
 * Subscribes both apps to AuthenticationMethodChanged events. It can also drop events whose
 * previous or active method is empty, depending on two config flags.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationMethodChanged;
import com.taldezo.iam.common.application.configuration.event.AuthenticationMethodChangedEventConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

@LogicForConfig(AuthenticationMethodChangedEventConfig.class)
public final class AuthenticationMethodChangedSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

	private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.AuthenticationMethodChanged";

	private final ClassNameEventHandler classNameHandler;
	private final AuthenticationMethodChangedEventConfig config;

	@Inject
	public AuthenticationMethodChangedSubscribedEvent(AuthenticationMethodChangedEventConfig config) {
		this.config = config;
		this.classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);
	}

	@Override
	public String subscribedEventClass() {
		return CANONICAL_NAME;
	}

	@Override
	@SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST", justification = "type is assured by canHandle")
	public boolean canHandle(DomainEvent event) {
		// The && stops the cast from running on events whose class does not implement an interface
		// with the matching name.
		return classNameHandler.canHandle(event) && !filter((AuthenticationMethodChanged) event);
	}

	/**
	 * Returns true when the event should be dropped. For example, an empty previous method with
	 * ignoreEmptyPreviousMethod set makes canHandle false, whatever the active method is.
	 */
	private boolean filter(AuthenticationMethodChanged event) {
		return (event.previousAuthenticationMethod().isEmpty() && config.isIgnoreEmptyPreviousMethod()) ||
				(event.activeAuthenticationMethod().isEmpty() && config.isIgnoreEmptyActiveMethod());
	}
}
