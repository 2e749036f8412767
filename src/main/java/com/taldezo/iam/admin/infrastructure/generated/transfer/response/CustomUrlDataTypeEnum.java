/*
 * Single-constant enum whose toString returns the fixed type string "adminapp.custom-urls" for
 * custom URL responses.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum CustomUrlDataTypeEnum {
  TYPE("adminapp.custom-urls");

  private final String type;

  CustomUrlDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
