/*
 * Single-constant enum whose toString returns the type string "maintenance-message.patch" for
 * patch requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request;

public enum MaintenanceMessagePatchRequestTypeEnum
{
  TYPE("maintenance-message.patch");

  private final String type;

  MaintenanceMessagePatchRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
