package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

/** Identifies the type of this resource; type and id together make a resource unique. */
public enum HotpActivationLetterOrderDataTypeEnum {
  TYPE("user.token.oath.hotp.activation-letter.order");

  private final String type;

  HotpActivationLetterOrderDataTypeEnum(String type) {
    this.type = type;
  }

  /**
   * Returns the type string above rather than the constant name TYPE.
   */
  public String toString() {
    return this.type;
  }
}
