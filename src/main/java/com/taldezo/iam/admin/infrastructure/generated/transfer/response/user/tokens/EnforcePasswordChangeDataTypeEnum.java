package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

/** Identifies the type of this resource; type and id together make a resource unique. */
public enum EnforcePasswordChangeDataTypeEnum {
  TYPE("user.password.enforce-change");

  private final String type;

  EnforcePasswordChangeDataTypeEnum(String type) {
    this.type = type;
  }

  /**
   * Returns the JSON:API type string rather than the constant name TYPE.
   */
  public String toString() {
    return this.type;
  }
}
