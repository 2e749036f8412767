/*
 * Single-constant enum whose toString returns the type string externalization.context, for use
 * wherever that type value is written.
 */
package com.taldezo.iam.common.infrastructure.generated.transfer.response;

public enum ExternalizationContextDataTypeEnum {

  TYPE("externalization.context");

  private final String type;

  ExternalizationContextDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
