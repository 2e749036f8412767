/*
 * Single-constant enum whose toString returns "tech-client", which its update counterpart returns
 * as well.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.techclient;

public enum PlainTechClientCreateRequestTypeEnum
{
  TYPE("tech-client");

  private final String type;

  PlainTechClientCreateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
