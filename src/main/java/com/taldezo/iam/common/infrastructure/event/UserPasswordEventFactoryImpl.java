/*
 * Publishes password-related events for a user, either a password change or a password letter
 * order. Each event is built from fresh creation data and sent to the publisher obtained at call
 * time. Lombok generates the package-private injectable constructor.
 */
package com.taldezo.iam.common.infrastructure.event;

import static lombok.AccessLevel.PACKAGE;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.domain.model.password.event.PasswordChangedImpl;
import com.taldezo.iam.common.domain.model.password.event.PasswordLetterOrderedImpl;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = PACKAGE, onConstructor_ = @Inject)
public final class UserPasswordEventFactoryImpl implements UserPasswordEventFactory {

    @NonNull
    private final Provider<EventCreationData> creationData;
    @NonNull
    private final Provider<EventPublisher> eventPublisher;

    @Override
    public void publishPasswordChangedEvent(UserId userId) {
        eventPublisher.get().publish(new PasswordChangedImpl(creationData.get(), userId));
    }

    @Override
    public void publishPasswordLetterOrderedEvent(UserId userId) {
        eventPublisher.get().publish(new PasswordLetterOrderedImpl(creationData.get(), userId));
    }
}
