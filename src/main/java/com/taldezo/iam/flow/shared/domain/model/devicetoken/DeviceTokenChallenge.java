/*
 * Holds a challenge issued for one device token, with an expiry instant that is either computed at
 * creation or supplied when a stored challenge is restored.
 */
package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import java.time.Duration;
import java.time.Instant;

import lombok.Value;

@Value
public class DeviceTokenChallenge {

  private static final Duration VALIDITY = Duration.ofMinutes(10);

  String deviceTokenId;
  String challenge;
  Instant validTo;

  public DeviceTokenChallenge(String deviceTokenId, String challenge) {
    this.deviceTokenId = deviceTokenId;
    this.challenge = challenge;
    // A new challenge expires ten minutes after creation, e.g. created at 12:00:00 it stays valid
    // through 12:10:00.
    validTo = Instant.now().plus(VALIDITY);
  }

  public DeviceTokenChallenge(String deviceTokenId, String challenge, Instant validTo) {
    this.deviceTokenId = deviceTokenId;
    this.challenge = challenge;
    this.validTo = validTo;
  }

  public boolean hasExpired() {
    // Strict comparison: at exactly validTo the challenge still counts as unexpired.
    return Instant.now().isAfter(validTo);
  }
}
