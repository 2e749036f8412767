/*
 * Identity of an activation letter order wrapping a string, built either from an existing string
 * or from a fresh random UUID.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.order;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Airlock2FAActivationLetterOrderId implements Identity<Airlock2FAActivationLetterOrder> {

  @NonNull String id;

  /**
   * No format check is made, so any non-null string is accepted; a null val fails Lombok's null
   * check in the private constructor.
   */
  public static Airlock2FAActivationLetterOrderId activationLetterOrderId(String val) {
    return new Airlock2FAActivationLetterOrderId(val);
  }

  /**
   * Goes through activationLetterOrderId, so a generated ID is built exactly like one restored
   * from a string.
   */
  public static Airlock2FAActivationLetterOrderId newActivationLetterOrderId() {
    return activationLetterOrderId(UUID.randomUUID().toString());
  }

  public String asString() {
    return id;
  }


  @Override
  public String toString() {
    return id;
  }
}
