package com.taldezo.iam.factor.domain.model.airlock2fa.otp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.google.common.base.CharMatcher;

import lombok.NonNull;

/**
 * An Airlock 2FA OTP value that is neither empty nor contains whitespace.
 *
 * @param value the token value
 */
public record Airlock2FAOtp(@NonNull String value) {
  /**
   * Rejects instead of normalising; use the factory to accept input with spaces.
   */
  public Airlock2FAOtp {
    FailureException.checkTrue(!value.isEmpty(), "The OTP value must not be empty.");
    FailureException.checkTrue(
        CharMatcher.whitespace().matchesNoneOf(value), "The OTP value must not contain whitespace.");
  }

  /**
   * Create and return an airlock2FAOTP from a string, removing all whitespace.
   */
  public static Airlock2FAOtp airlock2FAOtp(@NonNull final String otp) {
    // Whitespace is stripped before validation, so " 12 34 " becomes "1234", while whitespace-only
    // input becomes empty and fails.
    return new Airlock2FAOtp(CharMatcher.whitespace().removeFrom(otp));
  }

  /** Return asterisks instead of the value. */
  @Override
  public String toString() {
    return "***";
  }
}
