package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

/** Identifies the type of this resource; type and id together make a resource unique. */
public enum GenericTokenActivationLetterOrderStatusDataTypeEnum {
  TYPE("user.token.generic.activation-letter.order");

  private final String type;

  GenericTokenActivationLetterOrderStatusDataTypeEnum(String type) {
    this.type = type;
  }

  /**
   * Returns the type string above rather than the constant name TYPE.
   */
  public String toString() {
    return this.type;
  }
}
