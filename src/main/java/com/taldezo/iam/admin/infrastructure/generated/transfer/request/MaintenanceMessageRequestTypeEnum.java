/*
 * Single-constant enum; toString returns "maintenance-message", the type string for maintenance
 * message requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request;

public enum MaintenanceMessageRequestTypeEnum
{
  TYPE("maintenance-message");

  private final String type;

  MaintenanceMessageRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
