/*
 * Defines the domain event recorded when a user authenticates with an Airlock 2FA device that is
 * in cooldown. It follows the same shape as the deletion event: the device-event base takes the
 * creation data, description, user and AIRLOCK_2FA method, while the account and device ids are
 * held here. Unlike the deletion event, it relies on the base for the authentication method.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.event;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceInCooldownUsed;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.domain.model.event.AbstractAuthenticationDeviceEvent;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.event.FactorEventTypes;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * The class is not final, so it can be subclassed.
 */
@Getter
@Accessors(fluent = true)
public class Airlock2FADeviceInCooldownUsedImpl
    extends AbstractAuthenticationDeviceEvent
    implements Airlock2FADeviceInCooldownUsed {

  @NonNull
  private final Airlock2FAAccountId accountId;
  @NonNull
  private final Airlock2FADeviceId deviceId;

  /**
   * A null accountId or deviceId makes Lombok's generated check throw NullPointerException.
   */
  public Airlock2FADeviceInCooldownUsedImpl(
      final EventCreationData eventCreationData,
      final UserId userId,
      @NonNull final Airlock2FAAccountId accountId,
      @NonNull final Airlock2FADeviceId deviceId) {

    // The authentication method is handed to the base only, since this class does not override
    // authenticationMethod().
    super(eventCreationData, "Airlock 2FA Device in Cooldown", userId,
        KnownAuthenticationMethods.AIRLOCK_2FA);
    this.accountId = accountId;
    this.deviceId = deviceId;
  }


  /**
   * The type is AIRLOCK_2FA_DEVICE_IN_COOLDOWN_USED.
   */
  @Override
  public EventType type() {
    return FactorEventTypes.AIRLOCK_2FA_DEVICE_IN_COOLDOWN_USED;
  }
}
