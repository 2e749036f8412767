package com.taldezo.iam.flow.shared.domain.model.newdevice;

import java.time.Instant;

import lombok.NonNull;

/**
 * A timestamp that represents date and time when the information about a user has been renewed.
 */
public record LoginFromNewDeviceRenewedAt(@NonNull Instant instant) {

  public static LoginFromNewDeviceRenewedAt of(Instant instant) {
    return new LoginFromNewDeviceRenewedAt(instant);
  }
}
