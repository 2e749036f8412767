/*
 * Publishes the three kinds of e-mail address change events for a user: changed, added and
 * deleted. Each method builds the matching event from creation data and the given addresses, then
 * hands it straight to the event publisher; nothing is kept between calls.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.domain.model.event.EmailAddressAddedImpl;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangedImpl;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangesEventFactory;
import com.taldezo.iam.common.domain.model.event.EmailAddressDeletedImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

@SuppressWarnings("NullAway")
public final class EmailAddressChangesEventFactoryImpl implements EmailAddressChangesEventFactory {

    /**
     * Queried once per published event, so each event gets creation data resolved at the moment it
     * is published.
     */
    private final Provider<EventCreationData> creationData;
    private final Provider<EventPublisher> eventPublisher;

    @Inject
    public EmailAddressChangesEventFactoryImpl(
        @NonNull Provider<EventCreationData> creationData,
        @NonNull Provider<EventPublisher> eventPublisher) {
        this.creationData = creationData;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Carries the old and new address in one event, while the added and deleted methods below each
     * carry only one side.
     */
    @Override
    public void publishEmailAddressChangedEvent(UserId userId, EmailAddress oldEmail, EmailAddress newEmail) {
        eventPublisher.get().publish(
            new EmailAddressChangedImpl(creationData.get(), userId, oldEmail, newEmail)
        );
    }

    @Override
    public void publishEmailAddressAddedEvent(UserId userId, EmailAddress newEmail) {
        eventPublisher.get().publish(new EmailAddressAddedImpl(creationData.get(), userId, newEmail));
    }

    @Override
    public void publishEmailAddressDeletedEvent(UserId userId, EmailAddress oldEmail) {
        eventPublisher.get().publish(new EmailAddressDeletedImpl(creationData.get(), userId, oldEmail));
    }
}
