/*
 * Single-constant enum whose toString returns the fixed type string "logs" for log responses.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum LogsDataTypeEnum {
  TYPE("logs");

  private final String type;

  LogsDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
