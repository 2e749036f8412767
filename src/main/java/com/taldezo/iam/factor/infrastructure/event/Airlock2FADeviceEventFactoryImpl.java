/*
 * Publishes Airlock2FA device events for activation, deletion, and use during cooldown. Each
 * method builds the matching event from creation data plus the IAM user, account, and device ids,
 * then hands it to the event publisher. Both collaborators are held as Providers and resolved with
 * get() on every call, so the scope of their bindings decides which instances each event receives.
 */
package com.taldezo.iam.factor.infrastructure.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceActivatedImpl;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceDeletedImpl;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceInCooldownUsedImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = {@Inject})
public final class Airlock2FADeviceEventFactoryImpl implements Airlock2FADeviceEventFactory {

    @NonNull
    private final Provider<EventCreationData> creationData;

    @NonNull
    private final Provider<EventPublisher> eventPublisher;

    @Override
    public void publishAirlock2FADeviceActivatedEvent(
            final UserId iamUserId,
            final Airlock2FAAccountId accountId,
            final Airlock2FADeviceId deviceId) {

        // Creation data is obtained per call, in the same statement that publishes the event.
        eventPublisher.get().publish(
                new Airlock2FADeviceActivatedImpl(creationData.get(), iamUserId, accountId, deviceId));
    }

    @Override
    public void publishAirlock2FADeviceDeletedEvent(
            final UserId iamUserId,
            final Airlock2FAAccountId accountId,
            final Airlock2FADeviceId deviceId) {

        eventPublisher.get().publish(
                new Airlock2FADeviceDeletedImpl(creationData.get(), iamUserId, accountId, deviceId));
    }

    // Unlike the other two methods, this name has no Event suffix, but it publishes one event in
    // the same way.
    @Override
    public void publishAirlock2FADeviceInCooldownUsed(
            final UserId iamUserId,
            final Airlock2FAAccountId accountId,
            final Airlock2FADeviceId deviceId) {

        eventPublisher.get().publish(
                new Airlock2FADeviceInCooldownUsedImpl(creationData.get(), iamUserId, accountId, deviceId));
    }
}
