/*
 * Single-constant enum whose toString returns "plan-usage", the same type string the create
 * variant uses.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.techclient;

public enum PlanUsageUpdateRequestTypeEnum
{
  TYPE("plan-usage");

  private final String type;

  PlanUsageUpdateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
