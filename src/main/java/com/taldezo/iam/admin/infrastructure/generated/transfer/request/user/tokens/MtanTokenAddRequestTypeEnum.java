/*
 * Single-constant enum whose toString returns the fixed type string "user.token.mtan.add" for mTAN
 * token add requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user.tokens;

public enum MtanTokenAddRequestTypeEnum {
  TYPE("user.token.mtan.add");

  private final String type;

  MtanTokenAddRequestTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
