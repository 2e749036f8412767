package com.taldezo.iam.flow.shared.domain.model.newdevice;

import java.time.Duration;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

/**
 * Defines the non-negative duration for which the information about a user is valid, counting from
 * the time it was created or renewed.
 */
public record LoginFromNewDeviceValidity(@NonNull Duration duration) {

  public LoginFromNewDeviceValidity {
    validateNonNegative(duration);
  }

  private static void validateNonNegative(Duration d) {
    // Zero is accepted. A negative duration fails with IllegalArgumentException, not
    // FailureException.
    Validate.isTrue(!d.isNegative());
  }

}
