/*
 * Single-constant enum whose toString returns the fixed type string
 * "user.token.cronto.activation-code.patch" for activation-code patch data.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user.tokens;

public enum CrontoActivationCodePatchDataTypeEnum {
  TYPE("user.token.cronto.activation-code.patch");

  private final String type;

  CrontoActivationCodePatchDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
