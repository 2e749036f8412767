/*
 * Publishes Cronto events for a user: device activated, device deleted and letter ordered. Each
 * method builds its event with creation data fetched from its provider at call time. It then
 * passes the event at once to the publisher from the other provider, so nothing is kept between
 * calls.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoDeviceDeletedImpl;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoEventFactory;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoLetterOrderedImpl;
import com.taldezo.iam.common.domain.model.event.CrontoDeviceActivatedImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

/**
 * Default factory for cronto events.
 */
public final class CrontoEventFactoryImpl implements CrontoEventFactory {

    private final Provider<EventCreationData> creationData;
    private final Provider<EventPublisher> eventPublisher;

    /**
     * Constructor with required dependencies.
     * @param creationData creation data of the cronto event
     * @param eventPublisher event publisher to be used
     */
    @Inject
    CrontoEventFactoryImpl(@NonNull final Provider<EventCreationData> creationData,
                        @NonNull final Provider<EventPublisher> eventPublisher) {
        // Lombok's @NonNull on the parameters adds checks that throw NullPointerException when
        // either provider is null, before these assignments run.
        this.creationData = creationData;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publishCrontoDeviceActivatedEvent(final UserId userId, final CrontoDeviceId deviceId) {
        // Creation data comes first in these event constructors, followed by the user and device
        // identifiers.
        eventPublisher.get().publish(new CrontoDeviceActivatedImpl(creationData.get(), userId, deviceId));
    }

    @Override
    public void publishCrontoDeviceDeletedEvent(final UserId userId, final CrontoDeviceId deviceId) {
        eventPublisher.get().publish(new CrontoDeviceDeletedImpl(creationData.get(), userId, deviceId));
    }

    @Override
    public void publishCrontoLetterOrderedEvent(final UserId userId) {
        // A letter order carries only the user, with no device identifier.
        eventPublisher.get().publish(new CrontoLetterOrderedImpl(creationData.get(), userId));
    }
}
