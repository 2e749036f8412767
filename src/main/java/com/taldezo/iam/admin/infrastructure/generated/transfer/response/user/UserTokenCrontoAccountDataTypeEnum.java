/*
 * Single-constant enum whose toString returns the cronto account resource type text rather than
 * the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserTokenCrontoAccountDataTypeEnum {
  TYPE("user.token.cronto.account");

  private final String type;

  UserTokenCrontoAccountDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return this.type;
  }
}
