package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

/** Identifies the type of this resource; type and id together make a resource unique. */
public enum FidoUserCredentialDataTypeEnum {
  TYPE("user.token.fido.credential");

  private final String type;

  FidoUserCredentialDataTypeEnum(String type) {
    this.type = type;
  }

  /**
   * Yields the type string above instead of the constant name TYPE.
   */
  public String toString() {
    return this.type;
  }
}
