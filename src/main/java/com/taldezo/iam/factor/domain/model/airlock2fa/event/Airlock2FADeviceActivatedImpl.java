/*
 * Defines the domain event raised when an Airlock 2FA device is activated for a user. It carries
 * the Airlock account and device ids on top of the user and creation data that the
 * AbstractUserEvent base takes. The event reports AIRLOCK_2FA as its authentication method and
 * AIRLOCK_2FA_DEVICE_ACTIVATED as its type.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceActivated;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.event.AbstractUserEvent;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.event.FactorEventTypes;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Lombok generates fluent accessors accountId() and deviceId(), without a "get" prefix.
 */
@Getter
@Accessors(fluent = true)
public final class Airlock2FADeviceActivatedImpl extends AbstractUserEvent implements Airlock2FADeviceActivated {
    @NonNull
    private final Airlock2FAAccountId accountId;
    @NonNull
    private final Airlock2FADeviceId deviceId;

    public Airlock2FADeviceActivatedImpl(
            final EventCreationData eventCreationData,
            final UserId userId,
            @NonNull final Airlock2FAAccountId accountId,
            @NonNull final Airlock2FADeviceId deviceId) {
        // The base takes no authentication method, so the method is supplied by the override
        // below.
        super(eventCreationData, "Airlock 2FA Device Activated", userId);
        this.accountId = accountId;
        this.deviceId = deviceId;
    }

    /**
     * Always AIRLOCK_2FA, whatever the ids hold.
     */
    @Override
    public AuthenticationMethod authenticationMethod() {
        return KnownAuthenticationMethods.AIRLOCK_2FA;
    }

    @Override
    public EventType type() {
        return FactorEventTypes.AIRLOCK_2FA_DEVICE_ACTIVATED;
    }
}
