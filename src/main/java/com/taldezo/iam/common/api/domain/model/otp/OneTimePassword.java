package com.taldezo.iam.common.api.domain.model.otp;

/**
 * A {@link OneTimePassword} is an abstraction representing an 
 * one-time-password. This could be sent for example by e-mail
 * to authenticate the user.
 * <p>
 * This object can be used to verification with an 
 * {@link UnverifiedOtp}.
 */
public interface OneTimePassword {
  
  /**
   * Compares the input with this password under the given strategy and reports whether it matched,
   * did not match or has expired.
   */
  OneTimeCodeVerificationResult verify(UnverifiedOtp unverifiedOtp, OtpEqualityStrategy equalityStrategy);
  
  /**
   * Defaults to ignoring whitespace only, so letter case must match.
   */
  default OneTimeCodeVerificationResult verify(UnverifiedOtp unverifiedOtp) {
    return verify(unverifiedOtp, OtpEqualityStrategy.IGNORING_WHITE_SPACE);
  }

  OneTimePassword renewValidity();
  
  /**
   * @return the raw {@link Otp} 
   */
  Otp value();
  
  enum OneTimeCodeVerificationResult {
    SUCCESS,
    EXPIRED,
    WRONG_VALUE
  }
}
