/*
 * Single-constant enum whose toString returns "user.validity-period", the type string for
 * validity-period requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user;

public enum UserValidityPeriodRequestTypeEnum
{
  TYPE("user.validity-period");

  private final String type;

  UserValidityPeriodRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
