/*
 * Holds the single tag string that labels failed public self-service UI data, and toString returns
 * that string.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.ui;

public enum OnFailurePublicSelfServiceDataTypeEnum {

  TYPE("ui.public-self-service.on-failure");

  private final String type;

  OnFailurePublicSelfServiceDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
