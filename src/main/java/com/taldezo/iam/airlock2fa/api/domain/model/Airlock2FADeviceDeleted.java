/*
 * Event type that adds the Airlock 2FA account id and device id to the generic device-deleted
 * event.
 */
package com.taldezo.iam.airlock2fa.api.domain.model;

import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceDeleted;

/**
 * Deletion of an Airlock 2FA device, reported as a deleted authentication device.
 */
public interface Airlock2FADeviceDeleted extends AuthenticationDeviceDeleted {

  Airlock2FAAccountId accountId();

  Airlock2FADeviceId deviceId();
}
