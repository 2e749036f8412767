package com.taldezo.iam.flow.shared.domain.model.newdevice;

import java.time.Instant;

import lombok.NonNull;

/**
 * Holds when the information about a user was first registered and when it was last renewed.
 *
 * @param renewedAt the last time the information was created or renewed.
 */
public record LoginFromNewDeviceUserInfo(
    @NonNull LoginFromNewDeviceCreatedAt createdAt,
    @NonNull LoginFromNewDeviceRenewedAt renewedAt
) {
  public static LoginFromNewDeviceUserInfo of(LoginFromNewDeviceCreatedAt created, LoginFromNewDeviceRenewedAt renewed) {
    return new LoginFromNewDeviceUserInfo(created, renewed);
  }

  /**
   * Valid only strictly before renewedAt plus validity. For example, renewed at 10:00 with 30
   * minutes becomes invalid at exactly 10:30.
   */
  public boolean isValid(LoginFromNewDeviceValidity validity, Instant now) {
    Instant validUntil = renewedAt.instant().plus(validity.duration());
    return validUntil.isAfter(now);
  }
}
