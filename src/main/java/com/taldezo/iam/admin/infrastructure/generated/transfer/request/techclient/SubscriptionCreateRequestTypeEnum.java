/*
 * Single-constant enum whose toString returns "subscription" as the type string for subscription
 * creation requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.techclient;

public enum SubscriptionCreateRequestTypeEnum
{
  TYPE("subscription");

  private final String type;

  SubscriptionCreateRequestTypeEnum(String type)
  {
    this.type = type;
  }

  @Override
  public String toString()
  {
    return type;
  }
}
