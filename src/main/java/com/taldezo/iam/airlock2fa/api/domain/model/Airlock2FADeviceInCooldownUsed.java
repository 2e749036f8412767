/*
 * Event type that extends the generic device-used event with the Airlock 2FA account id and device
 * id.
 */
package com.taldezo.iam.airlock2fa.api.domain.model;

import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceUsed;

/**
 * Use of an Airlock 2FA device that is still in its cooldown period, reported as a used authentication device.
 */
public interface Airlock2FADeviceInCooldownUsed extends AuthenticationDeviceUsed {

  Airlock2FAAccountId accountId();

  Airlock2FADeviceId deviceId();
}
