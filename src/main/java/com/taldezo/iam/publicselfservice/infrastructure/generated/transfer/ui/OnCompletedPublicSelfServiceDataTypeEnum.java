/*
 * Holds the single tag string that labels completed public self-service UI data, and toString
 * returns that string.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.ui;

public enum OnCompletedPublicSelfServiceDataTypeEnum {

  TYPE("ui.public-self-service.on-completed");

  private final String type;

  OnCompletedPublicSelfServiceDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
