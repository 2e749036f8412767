/*
 * Publishes MTAN token lifecycle events: registration, deletion and a change of the token's phone
 * number. Each method builds the matching event from creation data fetched at publish time, the
 * user, the token's id and the phone numbers involved, then passes it to the event publisher with
 * no state kept between calls.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenDeletedImpl;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenEventFactory;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenPhoneNumberChangedImpl;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenRegisteredImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

/**
 * Publish MTAN token related events.
 */
@SuppressWarnings("NullAway")
public final class MtanTokenEventFactoryImpl implements MtanTokenEventFactory {

    /**
     * Resolved once per event, so events published one after another each get their own creation
     * data lookup.
     */
    private final Provider<EventCreationData> creationData;
    private final Provider<EventPublisher> eventPublisher;

    @Inject
    public MtanTokenEventFactoryImpl(
        @NonNull Provider<EventCreationData> creationData,
        @NonNull Provider<EventPublisher> eventPublisher) {
        this.creationData = creationData;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Registration carries only the new number and deletion only the old one; the change event
     * below carries both, old before new.
     */
    @Override
    public void publishMtanTokenRegisteredEvent(UserId userId, MtanNumberId mtanNumberId, PhoneNumber newPhoneNumber) {
        DomainEvent event = new MtanTokenRegisteredImpl(creationData.get(), userId, mtanNumberId, newPhoneNumber);
        eventPublisher.get().publish(event);
    }

    @Override
    public void publishMtanTokenDeletedEvent(UserId userId, MtanNumberId mtanNumberId, PhoneNumber oldNumber) {
        DomainEvent event = new MtanTokenDeletedImpl(creationData.get(), userId, mtanNumberId, oldNumber);
        eventPublisher.get().publish(event);
    }

    /**
     * Argument order matters: oldNumber and newNumber share a type, so swapping them compiles but
     * reverses the change.
     */
    @Override
    public void publishMtanNumberChangedEvent(
        UserId userId, MtanNumberId mtanNumberId, PhoneNumber oldNumber, PhoneNumber newNumber) {
        DomainEvent event = new MtanTokenPhoneNumberChangedImpl(
            creationData.get(), userId, mtanNumberId, oldNumber, newNumber);
        eventPublisher.get().publish(event);
    }
}
