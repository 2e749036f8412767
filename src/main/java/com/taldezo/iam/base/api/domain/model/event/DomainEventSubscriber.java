/*
 * Handler for one event type, which forType reports as a class token.
 */
package com.taldezo.iam.base.api.domain.model.event;

public interface DomainEventSubscriber<T extends DomainEvent> {

	void handleEvent(final T event);

	Class<T> forType();
}
