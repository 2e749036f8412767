/*
 * Holds one JSON:API type constant; toString returns user.token.oathotp.secret rather than the
 * constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserOathOtpTokenSecretDataTypeEnum
{
  TYPE("user.token.oathotp.secret");

  private final String type;

  UserOathOtpTokenSecretDataTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
