/*
 * Device-added event that identifies the registered token by its DeviceTokenId.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;

public interface DeviceTokenRegistered extends AuthenticationDeviceAdded {

  DeviceTokenId deviceTokenId();
}
