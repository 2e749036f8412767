/*
 * Immutable holder for a set of domain event subscribers, created only through the static factory.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Set;

public final class ScannedEventSubscribers {

    private final Set<DomainEventSubscriber<? extends DomainEvent>> subscribers;

    private ScannedEventSubscribers(Collection<DomainEventSubscriber<? extends DomainEvent>> subscribers) {
        // Set.copyOf takes an unmodifiable snapshot, so later changes to the passed collection do
        // not show here. Duplicates collapse, and a null collection or null element throws
        // NullPointerException.
        this.subscribers = Set.copyOf(subscribers);
    }

    public static ScannedEventSubscribers scannedEventSubscribers(Collection<DomainEventSubscriber<? extends DomainEvent>> subscribers) {
        return new ScannedEventSubscribers(subscribers);
    }

    @SuppressFBWarnings(justification = "generated code")
    public Set<DomainEventSubscriber<? extends DomainEvent>> subscribers() {
        // Returns the unmodifiable set itself, so callers cannot add or remove subscribers through
        // it.
        return subscribers;
    }
}
