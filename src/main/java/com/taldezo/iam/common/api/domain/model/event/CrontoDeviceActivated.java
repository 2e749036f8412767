/*
 * Device-added event that identifies the activated device by its CrontoDeviceId.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;

public interface CrontoDeviceActivated extends AuthenticationDeviceAdded {

  CrontoDeviceId deviceId();
}
