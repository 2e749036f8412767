/*
 * Turns a domain event into a map of values keyed by name.
 */
package com.taldezo.iam.base.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;

import java.util.Map;

public interface DomainEventValuesProvider {
    Map<String, Object> provideValueMapForEvent(DomainEvent domainEvent);
}
