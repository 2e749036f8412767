/*
 * Single-constant enum whose toString returns the fixed type string "license.validation" for
 * license validation warnings.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum LicenseValidationWarningDataTypeEnum {
  TYPE("license.validation");

  private final String type;

  LicenseValidationWarningDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
