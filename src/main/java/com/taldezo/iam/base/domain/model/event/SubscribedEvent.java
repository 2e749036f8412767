/*
 * Predicate contract deciding, for each domain event, whether the implementer can handle it.
 */
package com.taldezo.iam.base.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;

public interface SubscribedEvent {
    boolean canHandle(DomainEvent e);
}
