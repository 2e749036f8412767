/*
 * Single-constant enum whose toString returns the fixed type string "user.token.remember-me" for
 * remember-me token data.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum RememberMeDataTypeEnum {
  TYPE("user.token.remember-me");

  private final String type;

  RememberMeDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
