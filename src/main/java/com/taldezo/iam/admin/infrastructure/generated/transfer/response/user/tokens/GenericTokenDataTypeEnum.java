package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

/** Identifies the type of this resource; type and id together make a resource unique. */
public enum GenericTokenDataTypeEnum {
  TYPE("user.token.generic");

  private final String type;

  GenericTokenDataTypeEnum(String type) {
    this.type = type;
  }

  /**
   * Returns the JSON:API type string instead of the constant name TYPE.
   */
  public String toString() {
    return this.type;
  }
}
