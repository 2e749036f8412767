package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

/** Identifies the type of this resource; type and id together make a resource unique. */
public enum HotpActivationLetterDataTypeEnum {
  TYPE("user.token.oath.hotp.activation-letter");

  private final String type;

  HotpActivationLetterDataTypeEnum(String type) {
    this.type = type;
  }

  /**
   * Gives the type string above, not the constant name TYPE.
   */
  public String toString() {
    return this.type;
  }
}
