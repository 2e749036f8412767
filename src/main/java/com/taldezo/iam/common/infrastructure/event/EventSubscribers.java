/*
 * Holds the set of event subscriber classes, exposed through a Lombok getter.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;

import java.util.Collection;
import java.util.Set;

import lombok.Getter;

@Getter
public class EventSubscribers {

    private final Set<Class<? extends DomainEventSubscriber>> subscriberTypes;

    public EventSubscribers(Collection<Class<? extends DomainEventSubscriber>> subscribers) {
        // Set.copyOf drops duplicate classes and throws on a null element.
        this.subscriberTypes = Set.copyOf(subscribers);
    }

}
