/*
 * Single-constant enum whose toString returns the fixed type string "license.data" for license
 * responses.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum LicenseDataTypeEnum {
  TYPE("license.data");

  private final String type;

  LicenseDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
