/*
 * Single-constant enum whose toString returns "administrator.context-data", the type used by the
 * context-data resource document.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.administrator;

public enum AdminContextDataTypeEnum
{
  TYPE("administrator.context-data");

  private final String type;

  AdminContextDataTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
