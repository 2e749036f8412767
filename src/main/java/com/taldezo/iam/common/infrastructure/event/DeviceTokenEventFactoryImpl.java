/*
 * Publishes device-token registered and deleted events for a user. Each method builds its event
 * from the user and token identifiers plus creation data taken from the provider at call time. It
 * then hands the event directly to the publisher, so the factory keeps no state of its own.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;
import com.taldezo.iam.common.domain.model.device.event.DeviceTokenDeletedImpl;
import com.taldezo.iam.common.domain.model.device.event.DeviceTokenEventFactory;
import com.taldezo.iam.common.domain.model.device.event.DeviceTokenRegisteredImpl;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Default factory for device-token-related events.
 */
public final class DeviceTokenEventFactoryImpl implements DeviceTokenEventFactory {

    private final Provider<EventCreationData> creationData;
    private final Provider<EventPublisher> eventPublisher;

    /**
     * Constructor with required dependencies.
     * @param creationData creation data builder
     * @param eventPublisher event publisher
     */
    @Inject
    public DeviceTokenEventFactoryImpl(@Nonnull final Provider<EventCreationData> creationData,
                                       @Nonnull final Provider<EventPublisher> eventPublisher) {
        this.creationData = creationData;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publishDeviceTokenRegisteredEvent(final UserId userId, final DeviceTokenId deviceTokenId) {
        // Creation data comes first in the event constructor, followed by the user and the token
        // id.
        eventPublisher.get().publish(new DeviceTokenRegisteredImpl(creationData.get(), userId, deviceTokenId));
    }

    @Override
    public void publishDeviceTokenDeletedEvent(final UserId userId, final DeviceTokenId deviceTokenId) {
        // Deletion mirrors registration, differing only in the event type built.
        eventPublisher.get().publish(new DeviceTokenDeletedImpl(creationData.get(), userId, deviceTokenId));
    }
}
