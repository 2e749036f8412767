/*
 * Holds a flow session attribute name as an immutable value with Lombok-generated equality.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.google.common.base.Preconditions;

import lombok.Value;

@Value
public class PasswordAttributeKey {

  /**
   * Null is checked first so isEmpty never runs on null; both checks throw
   * IllegalArgumentException.
   */
  public static PasswordAttributeKey passwordAttributeKey(String key) {
    Preconditions.checkArgument(key != null, "the key must not be null");
    Preconditions.checkArgument(!key.isEmpty(), "the key must not be empty");
    return new PasswordAttributeKey(key);
  }

  String key;
}
