/*
 * Single-constant enum whose toString returns "user.context-data" as the type string for user
 * context-data requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user;

public enum UserContextDataRequestTypeEnum
{
  TYPE("user.context-data");

  private final String type;

  UserContextDataRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
