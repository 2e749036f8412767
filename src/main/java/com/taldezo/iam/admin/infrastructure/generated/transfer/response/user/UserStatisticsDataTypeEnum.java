/*
 * Single-constant enum whose toString yields the statistics resource type text, not the constant
 * name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserStatisticsDataTypeEnum {
  TYPE("user.statistics");

  private final String type;

  UserStatisticsDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return this.type;
  }
}
