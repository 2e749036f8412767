/*
 * Single-constant enum; toString returns the request type string "token.vasco.device.patch" for
 * device patch requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request;

public enum VascoDevicePatchRequestTypeEnum
{
  TYPE("token.vasco.device.patch");

  private final String type;

  VascoDevicePatchRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
