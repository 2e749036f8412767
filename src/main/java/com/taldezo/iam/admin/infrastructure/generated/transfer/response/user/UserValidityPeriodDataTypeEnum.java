/*
 * Single-constant enum whose toString gives the validity-period resource type text instead of the
 * name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserValidityPeriodDataTypeEnum {
  TYPE("user.validity-period");

  private final String type;

  UserValidityPeriodDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return this.type;
  }
}
