/*
 * Single-constant enum whose toString returns "sms.send" as the request type string.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request;

public enum SmsSendRequestTypeEnum
{
  TYPE("sms.send");

  private final String type;

  SmsSendRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
