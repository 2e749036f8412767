/*
 * Single-constant enum whose toString returns the fixed type string "maintenance-message" for
 * maintenance message resources.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum MaintenanceMessageDataTypeEnum {
  TYPE("maintenance-message");

  private final String type;

  MaintenanceMessageDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
