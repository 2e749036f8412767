/*
 * Builds OATH OTP user events and hands them to the event publisher. Each publish call fetches
 * EventCreationData and an EventPublisher from their providers, wraps the user id in the matching
 * event class and publishes it.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = @Inject)
public final class OathOtpDeviceActivatedEventFactoryImpl implements OathOtpDeviceActivatedEventFactory {

    /**
     * Both providers are resolved inside each publish call rather than at construction, so
     * creation data is obtained when the event is built.
     */
    private final Provider<EventCreationData> creationData;
    private final Provider<EventPublisher> eventPublisher;

    @Override
    public void publishOathOtpNewSecretActivatedEvent(final UserId userId) {
        eventPublisher.get().publish(new OathOtpSecretAddedImpl(creationData.get(), userId));
    }

    @Override
    public void publishOathOtpSecretViewedEvent(final UserId userId) {
        eventPublisher.get().publish(new OathOtpSecretViewedImpl(creationData.get(), userId));
    }
}
