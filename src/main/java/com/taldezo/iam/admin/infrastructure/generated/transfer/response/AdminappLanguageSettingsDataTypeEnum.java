/*
 * Single-constant enum whose toString returns the fixed type string "adminapp.languages" for
 * language settings responses.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

public enum AdminappLanguageSettingsDataTypeEnum {
  TYPE("adminapp.languages");

  private final String type;

  AdminappLanguageSettingsDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
