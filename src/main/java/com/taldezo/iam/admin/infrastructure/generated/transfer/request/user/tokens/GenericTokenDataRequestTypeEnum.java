/*
 * Single-constant enum whose toString returns the fixed type string "user.token.generic" for
 * generic token request data.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user.tokens;

public enum GenericTokenDataRequestTypeEnum {
  TYPE("user.token.generic");

  private final String type;

  GenericTokenDataRequestTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
