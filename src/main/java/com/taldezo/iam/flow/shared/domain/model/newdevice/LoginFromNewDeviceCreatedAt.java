package com.taldezo.iam.flow.shared.domain.model.newdevice;

import java.time.Instant;

import lombok.NonNull;

/**
 * A timestamp that represents date and time when the information about a user has been first registered.
 */
public record LoginFromNewDeviceCreatedAt(@NonNull Instant instant) {

  public static LoginFromNewDeviceCreatedAt of(Instant instant) {
    return new LoginFromNewDeviceCreatedAt(instant);
  }
}
