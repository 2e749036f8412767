/*
 * Event for the registration of a new device token for a user. The authentication-device event
 * base holds the event data and the user, and is tagged with the device-token authentication
 * method. This class adds the registered token id and reports the device-token-registered event
 * type.
 */
package com.taldezo.iam.common.domain.model.device.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;
import com.taldezo.iam.common.api.domain.model.event.DeviceTokenRegistered;
import com.taldezo.iam.common.domain.model.event.AbstractAuthenticationDeviceEvent;
import com.taldezo.iam.common.domain.model.event.CommonEventTypes;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;

import lombok.NonNull;

public final class DeviceTokenRegisteredImpl extends AbstractAuthenticationDeviceEvent implements DeviceTokenRegistered
{
    @NonNull private final DeviceTokenId deviceTokenId;

    public DeviceTokenRegisteredImpl(EventCreationData data, UserId userId, @NonNull DeviceTokenId deviceTokenId)
    {
        // The label and the device-token method go to the base class; the token id can only be
        // stored after super returns.
        super(data, "Device Token Registered", userId, KnownAuthenticationMethods.DEVICE_TOKEN);
        this.deviceTokenId = deviceTokenId;
    }

    @Override
    public EventType type()
    {
        return CommonEventTypes.DEVICE_TOKEN_REGISTERED;
    }

    @Override
    @NonNull
    public DeviceTokenId deviceTokenId()
    {
        return deviceTokenId;
    }
}
