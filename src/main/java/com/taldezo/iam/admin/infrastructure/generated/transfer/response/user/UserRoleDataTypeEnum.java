/*
 * Single-constant enum whose toString yields the role resource type text, not the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserRoleDataTypeEnum {
  TYPE("user.role");

  private final String type;

  UserRoleDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return this.type;
  }
}
