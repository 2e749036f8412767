/*
 * Fulfilled when the event's user has the configured authentication method, compared by exact,
 * case-sensitive string equality.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus.conditions;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEvent;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/** Condition that is fulfilled, if the active authentication method of the user is equal to the configured expected authentication method. */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
@Builder
@Plugin(description = "Condition that is fulfilled, if the active authentication method of the user is equal to the configured expected authentication method.", displayName = "Authentication Method Condition")
public final class AuthMethodEqualsEventCondition implements EventListenerCondition {

  /**
   * Required setting; isFulfilled calls equals on it directly, so it must be set before any event
   * is evaluated.
   */
  @StringProperty(
      description = "The expected authentication method for the condition to be fulfilled.",
      optional = false,
      displayName = "Authentication Method",
      suggestedValues = {
        "AIRLOCK_2FA",
        "CRONTO",
        "EMAILOTP",
        "FIDO",
        "MATRIX",
        "MTAN",
        "OATH_OTP",
        "OTP",
        "PASSWORD"
      })
  private String authMethod;

  @Override
  public boolean isFulfilled(UserChangeEvent event) {
    // Events without a user bean are compared against null, which String.equals rejects, so such
    // events never fulfil the condition; for example, a configured PASSWORD against a user whose
    // method is FIDO gives false.
    return authMethod.equals(
        event.getOptionalUser().map(PersistentUser::getAuthMethod).orElse(null));
  }
}
