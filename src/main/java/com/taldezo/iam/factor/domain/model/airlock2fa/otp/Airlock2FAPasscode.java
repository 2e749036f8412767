package com.taldezo.iam.factor.domain.model.airlock2fa.otp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.google.common.base.CharMatcher;

import lombok.NonNull;

/**
 * An Airlock 2FA passcode value that is neither empty nor contains whitespace.
 *
 * @param value the token value
 */
public record Airlock2FAPasscode(@NonNull String value) {
  /**
   * Strict check: empty or whitespace-containing values fail here, unlike the lenient factory
   * below.
   */
  public Airlock2FAPasscode {
    FailureException.checkTrue(!value.isEmpty(), "The passcode value must not be empty.");
    FailureException.checkTrue(
        CharMatcher.whitespace().matchesNoneOf(value),
        "The passcode value must not contain whitespace.");
  }

  /**
   * Create and return a Airlock2FAPasscode from a string, removing all whitespace.
   */
  public static Airlock2FAPasscode airlock2FAPasscode(@NonNull final String otp) {
    // Strips all whitespace first, e.g. "ab cd\n" becomes "abcd"; blank input ends up empty and is
    // rejected.
    return new Airlock2FAPasscode(CharMatcher.whitespace().removeFrom(otp));
  }

  /** Return asterisks instead of the value. */
  @Override
  public String toString() {
    return "***";
  }
}
