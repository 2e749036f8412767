package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

/** Identifies the type of this resource; type and id together make a resource unique. */
public enum HotpTokenIncrementCounterDataTypeEnum {
  TYPE("user.token.oath.hotp.increment-counter");

  private final String type;

  HotpTokenIncrementCounterDataTypeEnum(String type) {
    this.type = type;
  }

  /**
   * Produces the JSON:API type string instead of the constant name TYPE.
   */
  public String toString() {
    return this.type;
  }
}
