/*
 * Single-constant enum whose toString returns the fixed type string "user.token.mtan.update" for
 * mTAN token update requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user.tokens;

public enum MtanTokenUpdateRequestTypeEnum {
  TYPE("user.token.mtan.update");

  private final String type;

  MtanTokenUpdateRequestTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
