/*
 * Holds the JSON:API type for password data; toString returns user.password-data, not the constant
 * name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserPasswordDataTypeEnum
{
  TYPE("user.password-data");

  private final String type;

  UserPasswordDataTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
