/*
 * Holds the single JSON:API type for IAK resources; toString returns user.token.mtan.iak rather
 * than TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserIakDataTypeEnum
{
  TYPE("user.token.mtan.iak");

  private final String type;

  UserIakDataTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
