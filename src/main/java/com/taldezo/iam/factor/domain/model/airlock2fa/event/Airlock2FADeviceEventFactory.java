/*
 * Declares the operations that build and publish the three Airlock 2FA device events: activation,
 * deletion and use of a device in cooldown. Each takes the user id together with the Airlock
 * account and device ids, which become the fields of the matching event class.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface Airlock2FADeviceEventFactory {

    /**
     * Builds and publishes an Airlock2FADeviceActivated event.
     */
    void publishAirlock2FADeviceActivatedEvent(final UserId userId,
                                               final Airlock2FAAccountId accountId,
                                               final Airlock2FADeviceId deviceId);

    /**
     * Builds and publishes an Airlock2FADeviceDeleted event.
     */
    void publishAirlock2FADeviceDeletedEvent(final UserId userId,
                                             final Airlock2FAAccountId accountId,
                                             final Airlock2FADeviceId deviceId);

    /**
     * Builds and publishes an Airlock2FADeviceInCooldownUsed event.
     */
    void publishAirlock2FADeviceInCooldownUsed(UserId userId,
                                               Airlock2FAAccountId accountId,
                                               Airlock2FADeviceId deviceId);
}
