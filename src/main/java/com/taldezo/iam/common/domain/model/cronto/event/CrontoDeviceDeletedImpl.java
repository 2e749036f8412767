/*
 * Event for the deletion of a user's Cronto device. The authentication-device event base handles
 * the event data and the user, and is tagged with the Cronto authentication method. This class
 * adds the deleted device id and reports the Cronto-device-deleted event type.
 */
package com.taldezo.iam.common.domain.model.cronto.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.event.CrontoDeviceDeleted;
import com.taldezo.iam.common.domain.model.event.AbstractAuthenticationDeviceEvent;
import com.taldezo.iam.common.domain.model.event.CommonEventTypes;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;

import lombok.NonNull;

public final class CrontoDeviceDeletedImpl extends AbstractAuthenticationDeviceEvent implements CrontoDeviceDeleted
{
    @NonNull private final CrontoDeviceId deviceId;

    public CrontoDeviceDeletedImpl(EventCreationData data, UserId userId, @NonNull CrontoDeviceId deviceId)
    {
        // The label and the Cronto method go to the base class; the device id can only be stored
        // after super returns.
        super(data, "Cronto Device Deleted", userId, KnownAuthenticationMethods.CRONTO);
        this.deviceId = deviceId;
    }

    @Override
    public EventType type()
    {
        return CommonEventTypes.CRONTO_DEVICE_DELETED;
    }

    @Override
    @NonNull
    public CrontoDeviceId deviceId()
    {
        return deviceId;
    }
}
