/*
 * Produces the final collection of domain event subscribers by joining those found by classpath
 * scanning with those configured explicitly. merge first checks that no class appears in both
 * sources by comparing the canonical class names of the subscriber instances, and it throws a
 * FailureException listing every shared name. Only then does it join both collections into an
 * unmodifiable set and log them at debug level. Instances come only from the static factory
 * method, since the constructor is private.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class EventSubscribersFactory {

    private static final ELogger LOG = ELoggerFactory.getLogger(EventSubscribersFactory.class);

    @NonNull
    private final ScannedEventSubscribers scannedEventSubscribers;
    @NonNull
    private final ConfiguredEventSubscribers configuredEventSubscribers;

    public static EventSubscribersFactory eventSubscribersFactory(
        ScannedEventSubscribers scannedEventSubscribers, ConfiguredEventSubscribers configuredEventSubscribers) {
        return new EventSubscribersFactory(scannedEventSubscribers, configuredEventSubscribers);
    }

    public Collection<DomainEventSubscriber<? extends DomainEvent>> merge() {
        // The check has to come before the join: the set drops only equal objects, so two distinct
        // instances of one class would both stay unless their equals says otherwise. For example,
        // an instance of class A in each source gives the intersection {A}, and merge throws
        // before building any set.
        ensureScannedAndConfiguredSubscribersDisjoint();
        Set<DomainEventSubscriber<? extends DomainEvent>> subscribers =
            Stream.of(scannedEventSubscribers.subscribers(), configuredEventSubscribers.subscribers())
                .flatMap(Collection::stream)
                .collect(Collectors.toUnmodifiableSet());
        log(subscribers);
        return subscribers;
    }

    private void ensureScannedAndConfiguredSubscribersDisjoint() {
        Set<String> scannedClasses = canonicalName(scannedEventSubscribers.subscribers());
        Set<String> configuredClasses = canonicalName(configuredEventSubscribers.subscribers());

        Sets.SetView<String> offendingClasses = Sets.intersection(scannedClasses, configuredClasses);
        if (!offendingClasses.isEmpty()) {
            throw new FailureException(message(offendingClasses));
        }
    }

    /**
     * Names are sorted so the message lists them in a stable order whatever the set's iteration
     * order.
     */
    private static String message(Sets.SetView<String> intersection) {
        String offendingClasses = intersection.stream()
            .sorted()
            .collect(Collectors.joining(", ", "[", "]"));
        return "The following event subscriber classes were both detected via classpath scanning and configured in IAM: "
            + offendingClasses
            + ". This behavior is forbidden to prevent registering an event subscriber twice. "
            + "Ensure that the logics of configured event subscribers reside outside the scanned packages configured in 'domainEventSubscribers'.";
    }

    private static Set<String> canonicalName(Collection<?> collection) {
        return collection.stream()
            .map(o -> o.getClass().getCanonicalName())
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * After the count, subscribers are listed by simple class name in sorted order.
     */
    private static void log(Collection<DomainEventSubscriber<? extends DomainEvent>> subscribers) {
        // checking for the size - no need to log 0 events
        if (!subscribers.isEmpty()) {
            LOG.debug(
                "Found " + subscribers.size() + " event subscribers: "
                    + subscribers.stream()
                    .map(c -> c.getClass().getSimpleName())
                    .sorted()
                    .toList());
        }
    }

}
