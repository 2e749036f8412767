/*
 * Single-constant enum; toString returns "administrator.creation" as the type string for
 * administrator creation requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.administrator;

public enum AdminCreateRequestTypeEnum
{
  TYPE("administrator.creation");

  private final String type;

  AdminCreateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
