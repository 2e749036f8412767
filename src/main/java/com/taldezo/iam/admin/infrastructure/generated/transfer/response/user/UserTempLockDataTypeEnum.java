/*
 * Single-constant enum whose toString yields the temporary-lock resource type text, not the
 * constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserTempLockDataTypeEnum {
  TYPE("user.temporary-lock");

  private final String type;

  UserTempLockDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return this.type;
  }
}
