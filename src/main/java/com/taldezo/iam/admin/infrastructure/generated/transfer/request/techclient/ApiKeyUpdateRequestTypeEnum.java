/*
 * Single-constant enum whose toString returns "api-key", the same string as the create variant.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.techclient;

public enum ApiKeyUpdateRequestTypeEnum
{
  TYPE("api-key");

  private final String type;

  ApiKeyUpdateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
