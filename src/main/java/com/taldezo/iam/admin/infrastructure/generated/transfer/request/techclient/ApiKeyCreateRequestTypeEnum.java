/*
 * Single-constant enum whose toString returns "api-key", the same string the update variant
 * returns.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.techclient;

public enum ApiKeyCreateRequestTypeEnum
{
  TYPE("api-key");

  private final String type;

  ApiKeyCreateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
