/*
 * Value naming who placed an activation letter order: either a process name or an admin user's ID
 * value, both kept as one plain string.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.order;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Airlock2FAActivationLetterOrderCreator {

  @NonNull String name;

  public static Airlock2FAActivationLetterOrderCreator orderCreator(final String processName) {
    return new Airlock2FAActivationLetterOrderCreator(processName);
  }

  /**
   * Only the ID string is kept, so an admin creator equals a process creator whose name matches
   * that string.
   */
  public static Airlock2FAActivationLetterOrderCreator orderCreator(final UserId adminUser) {
    return new Airlock2FAActivationLetterOrderCreator(adminUser.getValue());
  }

  @Override
  public String toString() {
    return name;
  }

}
