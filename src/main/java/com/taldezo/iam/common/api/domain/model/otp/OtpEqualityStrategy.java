/*
 * Compares a stored Otp with user input after removing all whitespace from the input only; the
 * stored value is compared as it is, and one constant also ignores case.
 */
package com.taldezo.iam.common.api.domain.model.otp;

public enum OtpEqualityStrategy {

  IGNORING_WHITE_SPACE {
    @Override
    public boolean equals(Otp left, UnverifiedOtp right) {
      return left.rawValue().equals(right.normalized());
    }
  },
  
  IGNORING_WHITE_SPACE_AND_CASE {
    @Override
    public boolean equals(Otp left, UnverifiedOtp right) {
      return left.rawValue().equalsIgnoreCase(right.normalized());
    }      
  };
  
  public abstract boolean equals(Otp left, UnverifiedOtp right);
  
  /**
   * Passing true selects the case-insensitive strategy.
   */
  public static OtpEqualityStrategy equalityStrategy(boolean ignoreCase) {
    return ignoreCase  ? IGNORING_WHITE_SPACE_AND_CASE : IGNORING_WHITE_SPACE;
  }
}
