/*
 * Event types for factor changes: second-factor device activation, deletion and use during
 * cooldown, and FIDO credential registration and deletion.
 */
package com.taldezo.iam.factor.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;

public enum FactorEventTypes implements EventType {
  AIRLOCK_2FA_DEVICE_ACTIVATED,
  AIRLOCK_2FA_DEVICE_DELETED,
  AIRLOCK_2FA_DEVICE_IN_COOLDOWN_USED,
  FIDO_CREDENTIAL_DELETED,
  FIDO_CREDENTIAL_REGISTERED
}
