/*
 * Builds an authentication-method-changed event for a user and hands it to the event publisher
 * straight away. Both collaborators sit behind providers, so the creation data and the publisher
 * are obtained at publish time, not when the factory is built.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.authentication.AuthenticationMethodChangedImpl;
import com.taldezo.iam.common.domain.model.event.AuthenticationMethodChangedEventFactory;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Default factory for publishing all authentication method change events.
 */
public final class AuthenticationMethodChangedEventFactoryImpl implements AuthenticationMethodChangedEventFactory {

    private final Provider<EventCreationData> eventCreationData;
    private final Provider<EventPublisher> eventPublisher;

    /**
     * Constructor with required dependencies.
     * @param eventCreationData event creation data builder
     * @param eventPublisher event publisher
     */
    @Inject
    public AuthenticationMethodChangedEventFactoryImpl(final Provider<EventCreationData> eventCreationData,
            final Provider<EventPublisher> eventPublisher) {
        this.eventCreationData = eventCreationData;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publishAuthenticationMethodChanged(final UserId userId,
            @Nullable final AuthenticationMethod activeAuthenticationMethod,
            @Nullable final AuthenticationMethod previousAuthenticationMethod) {
        // Either method may be null. Optional.ofNullable turns a null into an empty Optional, so
        // the event carries an absent method as an empty Optional rather than as null. Creation
        // data is taken from its provider once per event.
        final AuthenticationMethodChangedImpl event = new AuthenticationMethodChangedImpl(userId, Optional.ofNullable(activeAuthenticationMethod),
                Optional.ofNullable(previousAuthenticationMethod), eventCreationData.get());
        // Publishing happens only after the event is fully built, and nothing is returned to the
        // caller.
        eventPublisher.get().publish(event);
    }
}
