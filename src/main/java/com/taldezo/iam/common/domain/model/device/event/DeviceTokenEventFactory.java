/*
 * Contract for publishing device token events, registration and deletion, each tied to a user and
 * the token id.
 */
package com.taldezo.iam.common.domain.model.device.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;

public interface DeviceTokenEventFactory
{
    void publishDeviceTokenRegisteredEvent(UserId userId, DeviceTokenId deviceTokenId);

    void publishDeviceTokenDeletedEvent(UserId userId, DeviceTokenId deviceTokenId);
}
