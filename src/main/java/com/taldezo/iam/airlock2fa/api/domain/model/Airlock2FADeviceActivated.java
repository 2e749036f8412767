/*
 * Event type that adds the Airlock 2FA account id and device id to the generic device-added event.
 */
package com.taldezo.iam.airlock2fa.api.domain.model;

import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceAdded;

/**
 * An activated Airlock 2FA device is reported as an added authentication device.
 */
public interface Airlock2FADeviceActivated extends AuthenticationDeviceAdded {

  Airlock2FAAccountId accountId();

  Airlock2FADeviceId deviceId();
}
