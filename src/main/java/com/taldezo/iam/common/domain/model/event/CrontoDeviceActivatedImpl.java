/*
 * Represents the event raised when a Cronto device of a user is activated, adding the device id to
 * the authentication device event data kept by the superclass. Equality and hash code combine the
 * superclass state with deviceId.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceActivated;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode(callSuper = true)
public final class CrontoDeviceActivatedImpl extends AbstractAuthenticationDeviceEvent
    implements CrontoDeviceActivated {

    @NonNull
    private final CrontoDeviceId deviceId;

    public CrontoDeviceActivatedImpl (final EventCreationData eventCreationData,
                                      final UserId userId,
                                      @NonNull final CrontoDeviceId deviceId) {
        // The superclass receives the fixed label, the user and the Cronto authentication method.
        // Lombok's null check on deviceId runs right after this call, so a null device id fails
        // with NullPointerException.
        super(eventCreationData, "Cronto Device Activated", userId, KnownAuthenticationMethods.CRONTO);
        this.deviceId = deviceId;
    }

    @Override
    public EventType type() {
        return CommonEventTypes.CRONTO_DEVICE_ACTIVATED;
    }
}
