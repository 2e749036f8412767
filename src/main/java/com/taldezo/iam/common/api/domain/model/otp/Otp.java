package com.taldezo.iam.common.api.domain.model.otp;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.commons.lang3.Validate;

/**
 * Authentication party that need to store or receive a raw OTP value should use
 * this class to wrap it into an immutable object.
 * <p>
 * The {@link Otp#toString()} is defined so to never leak its value.
 * <p> 
 * If this was not by-design, any authentication party could use this object's
 * {@link Otp#toString()} to accidentally leak the value into, e.g., the logs. 
 */
@EqualsAndHashCode
public final class Otp {

  /**
   * Together with the blank check in the constructor, the value is never null or blank.
   */
  @NonNull
  private final String value;

  private Otp(String value) {
    // Rejects null with NullPointerException and empty or whitespace-only input with
    // IllegalArgumentException.
    Validate.notBlank(value);
    this.value = value;
  }
  
  /**
   * The only way to create an instance, since the constructor is private.
   */
  public static Otp otp(String value) {
    return new Otp(value);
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
   * Get string representation that does not leak the OTP value.
   */
  @Override
  public String toString() {
    // Fixed text, so the value never appears in logs or exceptions.
    return "Otp(value=***)";
  }
  
}
