/*
 * Holds an immutable set of domain event subscribers. Instances can only be created through its
 * static factories because the constructor is private.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Wraps a {@link Set} of configured {@link DomainEventSubscriber}s.
 */
public final class ConfiguredEventSubscribers {

    private final Set<DomainEventSubscriber<? extends DomainEvent>> subscribers;

    private ConfiguredEventSubscribers(final Collection<DomainEventSubscriber<? extends DomainEvent>> subscribers) {
        // Set.copyOf makes an unmodifiable copy, so later changes to the caller's collection are
        // not seen. Duplicate subscribers collapse to one, and a null element or a null collection
        // throws NullPointerException.
        this.subscribers = Set.copyOf(subscribers);
    }

    /**
     * Creates a new instance with the provided subscribers.
     */
    public static ConfiguredEventSubscribers configuredEventSubscribers(
            final Collection<DomainEventSubscriber<? extends DomainEvent>> subscribers) {
        return new ConfiguredEventSubscribers(subscribers);
    }

    /**
     *  Creates a new instance with no subscribers.
     */
    public static ConfiguredEventSubscribers empty() {
        return configuredEventSubscribers(Collections.emptySet());
    }

    @SuppressFBWarnings(justification = "generated code")
    public Set<DomainEventSubscriber<? extends DomainEvent>> subscribers() {
        // The set is returned as is, and because it is unmodifiable, callers cannot alter it.
        return subscribers;
    }
}
