/*
 * Read-only snapshot of a device token's id, serial, label, validity and usage dates, usage count
 * and active flag.
 */
package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DeviceTokenInfo {
  String id;
  String serial;
  String label;
  Date validTo;
  Date validFrom;
  Date latestUsageDate;
  Date activationDate;
  Date generationDate;
  int totalUsages;
  boolean active;

  /**
   * The constructor is private, so instances come only from here; each field is read once through
   * the token's getters, with the active flag taken from isEnabled.
   */
  public static DeviceTokenInfo deviceTokenInfo(DeviceToken token) {
    return new DeviceTokenInfo(
        token.getId(),
        token.getSerial(),
        token.getLabel(),
        token.getValidTo(),
        token.getValidFrom(),
        token.getLatestUsageDate(),
        token.getActivationDate(),
        token.getGenerationDate(),
        token.getTotalUsages(),
        token.isEnabled());
  }
}
