package com.taldezo.iam.common.api.domain.model.otp;

import com.google.common.base.CharMatcher;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.commons.lang3.Validate;

/**
 * Authentication party that receive an OTP from user input should 
 * use this class to wrap it. 
 * <p>
 * The {@link UnverifiedOtp#toString()} is defined so to never leak 
 * its value. 
 * <p> 
 * If this was not by-design, any authentication party could use this 
 * object's {@link UnverifiedOtp#toString()} to accidentally leak the 
 * value into, e.g., the logs.
 */
@EqualsAndHashCode
public final class UnverifiedOtp {

  /**
   * Together with the blank check in the constructor, the value is never null or blank.
   */
  @NonNull
  private final String value;
  
  private UnverifiedOtp(String value) {
    // Rejects null with NullPointerException and empty or whitespace-only input with
    // IllegalArgumentException.
    Validate.notBlank(value);
    this.value = value;
  }
  
  public static UnverifiedOtp unverifiedOtp(String value) {
    return new UnverifiedOtp(value);
  }
  
  /**
   * Get OTP value.
   * <p>
   * <strong>The clear OTP value is leaked here!</strong>
   * <p>
   *  This method should be used <strong>only</strong> to send that 
   *  value to a client, and in particular, never logged or otherwise
   *  stored. 
   */
  public String rawValue() {
    return value;
  }
  
  /**
   * Removes every whitespace character, including inner ones. For example, "12 34\t5" becomes
   * "12345". rawValue still returns the input unchanged.
   */
  public String normalized() {
    return CharMatcher.whitespace().removeFrom(value);
  }
  
  /**
   * Get string representation that does not leak the OTP value.
   */
  @Override
  public String toString() {
    // Fixed text, so user input never appears in logs.
    return "Unverified OTP(value=***)";
  }  
}
