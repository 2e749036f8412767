/*
 * Holds the JSON:API type for MTAN tokens; toString yields user.token.mtan, which both MTAN
 * documents use.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserMtanTokenDataTypeEnum
{
  TYPE("user.token.mtan");

  private final String type;

  UserMtanTokenDataTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
