/*
 * Single-constant enum whose toString returns the fixed type string "iam.instance" for instance
 * data responses.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum IamInstanceDataTypeEnum {
  TYPE("iam.instance");

  private final String type;

  IamInstanceDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
