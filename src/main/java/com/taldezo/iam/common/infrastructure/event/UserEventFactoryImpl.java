/*
 * Creates user lifecycle events (locked, unlocked, created, deleted) and hands each one straight
 * to the event publisher. Every method fetches creation data and the publisher from their
 * providers at call time, so each event gets its own creation data rather than one captured at
 * construction. Nothing is returned, and the event object exists only for the publish call.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.domain.model.event.UserCreatedImpl;
import com.taldezo.iam.common.domain.model.event.UserDeletedImpl;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.event.UserLockedImpl;
import com.taldezo.iam.common.domain.model.event.UserUnlockedImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class UserEventFactoryImpl implements UserEventFactory {

    private final Provider<EventCreationData> creationData;
    private final Provider<EventPublisher> eventPublisher;

    @Inject
    public UserEventFactoryImpl(Provider<EventCreationData> creationData, Provider<EventPublisher> eventPublisher) {
        this.creationData = creationData;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publishUserLockedEvent(UserId userId, LockReason reason) {
        // The lock reason travels with the event, while the unlock event below carries only the
        // user id.
        eventPublisher.get().publish(new UserLockedImpl(creationData.get(), userId, reason));
    }

    @Override
    public void publishUserUnlockedEvent(UserId userId) {
        eventPublisher.get().publish(new UserUnlockedImpl(creationData.get(), userId));
    }

    @Override
    public void publishUserCreatedEvent(UserId userId, ContextData contextData) {
        // Unlike the other three events, the created event also carries the supplied context data.
        eventPublisher.get().publish(new UserCreatedImpl(creationData.get(), userId, contextData));
    }

    @Override
    public void publishUserDeletedEvent(UserId userId) {
        eventPublisher.get().publish(new UserDeletedImpl(creationData.get(), userId));
    }
}
