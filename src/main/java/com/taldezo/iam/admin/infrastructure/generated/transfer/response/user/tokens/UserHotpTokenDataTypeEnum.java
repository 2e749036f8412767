/*
 * Holds the single JSON:API type for HOTP tokens; toString yields user.token.oath.hotp, not the
 * constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserHotpTokenDataTypeEnum
{
  TYPE("user.token.oath.hotp");

  private final String type;

  UserHotpTokenDataTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
