/*
 * Single-constant enum; toString returns "user.creation" as the type string for user creation
 * requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user;

public enum UserCreateRequestTypeEnum
{
  TYPE("user.creation");

  private final String type;

  UserCreateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
