/*
 * Single-constant enum whose toString returns "plan-usage", which the update variant also returns.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.techclient;

public enum PlanUsageCreateRequestTypeEnum
{
  TYPE("plan-usage");

  private final String type;

  PlanUsageCreateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
