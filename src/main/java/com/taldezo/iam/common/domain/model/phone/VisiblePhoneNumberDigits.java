package com.taldezo.iam.common.domain.model.phone;

import com.google.common.base.Preconditions;

import lombok.Value;

/** Represents a count of shown digits of a phone number. */
@Value
public class VisiblePhoneNumberDigits {

  public static VisiblePhoneNumberDigits of(int count) {
    return new VisiblePhoneNumberDigits(count);
  }

  private VisiblePhoneNumberDigits(final int count) {
    // Zero is allowed and means no digit is shown; negative counts fail with
    // IllegalArgumentException.
    Preconditions.checkArgument(count >= 0, "count must not be negative");
    this.count = count;
  }

  int count;
}
