/*
 * Single-constant enum whose toString yields the validity resource type text, not the constant
 * name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserValidityDataTypeEnum {
  TYPE("user.validity");

  private final String type;

  UserValidityDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return this.type;
  }
}
