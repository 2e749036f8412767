/*
 * Pairs a UserId with its timestamps, giving a factory that builds the info record and a
 * comparator ordering by renewal time.
 */
package com.taldezo.iam.flow.shared.domain.model.newdevice;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Comparator;

import lombok.NonNull;

public record LoginFromNewDeviceUser(@NonNull UserId userId, @NonNull LoginFromNewDeviceUserInfo userInfo) {

  public static LoginFromNewDeviceUser of(UserId userId, LoginFromNewDeviceCreatedAt created, LoginFromNewDeviceRenewedAt renewed) {
    return new LoginFromNewDeviceUser(userId, new LoginFromNewDeviceUserInfo(created, renewed));
  }

  public static Comparator<LoginFromNewDeviceUser> latestRenewedFirst() {
    // Reversed so later renewedAt instants sort before earlier ones.
    return Comparator.comparing((LoginFromNewDeviceUser user) -> user.userInfo().renewedAt().instant()).reversed();
  }
}
