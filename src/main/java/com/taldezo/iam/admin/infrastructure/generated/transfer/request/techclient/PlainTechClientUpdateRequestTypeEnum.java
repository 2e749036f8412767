/*
 * Single-constant enum whose toString returns "tech-client", the same type string as its create
 * counterpart.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.techclient;

public enum PlainTechClientUpdateRequestTypeEnum
{
  TYPE("tech-client");

  private final String type;

  PlainTechClientUpdateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
