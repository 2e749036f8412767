/*
 * Immutable phone number that rejects blank input on creation and masks the number in toString,
 * while equality and getValue use the real value.
 */
package com.taldezo.iam.common.api.domain.model.phonenumber;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.Validate;

@Value
public class PhoneNumber {

  @NonNull
  private String value;
  
  private PhoneNumber(String value) {
    Validate.notBlank(value);
    this.value = value;
  }
  
  public static PhoneNumber phoneNumber(String value) {
    return new PhoneNumber(value);
  }
  
  @Override
  public String toString() {
    return "PhoneNumber[***]";
  }
}
