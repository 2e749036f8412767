/*
 * Device-deleted event that identifies the removed token by its DeviceTokenId.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;

public interface DeviceTokenDeleted extends AuthenticationDeviceDeleted {

  DeviceTokenId deviceTokenId();
}
