/*
 * Device-deleted event that identifies the removed device by its CrontoDeviceId.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;

public interface CrontoDeviceDeleted extends AuthenticationDeviceDeleted {

  CrontoDeviceId deviceId();
}
