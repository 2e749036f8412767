/*
 * Matches events by the canonical name of an interface that the event's class implements.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;

import java.util.Arrays;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class ClassNameEventHandler {
	private final String canonicalName;

	public boolean canHandle(DomainEvent event) {
		// getInterfaces lists only interfaces declared directly on the runtime class, so an event
		// that inherits the interface from a superclass does not match.
		return Arrays.stream(event.getClass().getInterfaces())
				.anyMatch(interfaceClass -> canonicalName.equals(interfaceClass.getCanonicalName()));
	}
}
