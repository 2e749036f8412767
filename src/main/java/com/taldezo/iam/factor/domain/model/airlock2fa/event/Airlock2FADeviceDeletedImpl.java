/*
 * Defines the domain event raised when an Airlock 2FA device is deleted for a user. It extends the
 * authentication-device event base, which receives the user, the creation data, a fixed
 * description and the AIRLOCK_2FA method. The Airlock account and device ids are kept alongside
 * for listeners. The type is reported as AIRLOCK_2FA_DEVICE_DELETED.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceDeleted;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.event.AbstractAuthenticationDeviceEvent;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.event.FactorEventTypes;

import jakarta.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Fluent Lombok getters expose accountId() and deviceId().
 */
@Getter
@Accessors(fluent = true)
public final class Airlock2FADeviceDeletedImpl extends AbstractAuthenticationDeviceEvent implements Airlock2FADeviceDeleted {
    @NonNull
    private final Airlock2FAAccountId accountId;
    @NonNull
    private final Airlock2FADeviceId deviceId;

    public Airlock2FADeviceDeletedImpl(
            final EventCreationData eventCreationData,
            final UserId userId,
            @Nonnull final Airlock2FAAccountId accountId,
            @Nonnull final Airlock2FADeviceId deviceId) {
        // The same AIRLOCK_2FA constant goes to the base and is also returned by
        // authenticationMethod(), so the two always agree.
        super(eventCreationData, "Airlock 2FA Device Deleted", userId, KnownAuthenticationMethods.AIRLOCK_2FA);
        this.accountId = accountId;
        this.deviceId = deviceId;
    }

    /**
     * The constant here matches the one passed to the constructor above.
     */
    @Override
    public AuthenticationMethod authenticationMethod() {
        return KnownAuthenticationMethods.AIRLOCK_2FA;
    }

    /**
     * Listeners tell this event apart from activation and cooldown use by this type.
     */
    @Override
    public EventType type() {
        return FactorEventTypes.AIRLOCK_2FA_DEVICE_DELETED;
    }
}
