/*
 * Keeps up to ten users known on a device, mapping UserId to created and renewed timestamps. Each
 * change returns a new instance: forUserSeenAt refreshes or adds a user and trims to the ten
 * latest renewed, while withoutExpiredUsers drops idle users.
 */
package com.taldezo.iam.flow.shared.domain.model.newdevice;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

public record LoginFromNewDeviceKnownUsers(@NonNull Map<UserId, LoginFromNewDeviceUserInfo> users) {

  public static final int MAX_USERS = 10;

  public LoginFromNewDeviceKnownUsers {
    if (users.size() > MAX_USERS) {
      throw new FailureException(String.format("The number of users is limited to %s.", MAX_USERS));
    }
  }

  public static LoginFromNewDeviceKnownUsers empty() {
    return new LoginFromNewDeviceKnownUsers(Map.of());
  }

  /**
   * Sorts newest renewal first and keeps ten, so of eleven users the earliest renewed is dropped;
   * a repeated UserId makes toMap throw.
   */
  public static LoginFromNewDeviceKnownUsers ofListOnOverflowDropOldest(@NonNull List<LoginFromNewDeviceUser> users) {
    return new LoginFromNewDeviceKnownUsers(
        users.stream()
            .sorted(LoginFromNewDeviceUser.latestRenewedFirst())
            .limit(MAX_USERS)
            .collect(Collectors.toMap(LoginFromNewDeviceUser::userId, LoginFromNewDeviceUser::userInfo))
    );
  }

  /**
   * A user survives only if renewedAt plus idleTimeout is strictly after time, so a zero timeout
   * removes everyone.
   */
  public LoginFromNewDeviceKnownUsers withoutExpiredUsers(LoginFromNewDeviceValidity idleTimeout, Instant time) {
    return new LoginFromNewDeviceKnownUsers(
        users.entrySet().stream()
            .filter(userInfo -> userInfo.getValue().isValid(idleTimeout, time))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
    );
  }

  public LoginFromNewDeviceKnownUsers forUserSeenAt(UserId userId, Instant seenAt) {
    LoginFromNewDeviceUser currentUser = renewOrCreateUser(userId, seenAt);
    // Dropping the user's old entry first keeps UserIds unique for toMap; if seenAt predates all
    // ten others, this user is the one trimmed away.
    Stream<LoginFromNewDeviceUser> otherUsers = usersList().stream().filter(u -> !u.userId().equals(userId));
    return ofListOnOverflowDropOldest(
        Stream.concat(otherUsers, Stream.of(currentUser))
            .toList()
    );
  }

  public Optional<LoginFromNewDeviceUserInfo> findUser(UserId userId) {
    return Optional.ofNullable(users.get(userId));
  }

  private List<LoginFromNewDeviceUser> usersList() {
    return users.entrySet().stream()
        .map(entry -> new LoginFromNewDeviceUser(entry.getKey(), entry.getValue()))
        .toList();
  }

  private LoginFromNewDeviceUser renewOrCreateUser(UserId userId, Instant time) {
    // An existing user keeps its createdAt and only renewedAt moves to time; a new user gets time
    // for both.
    return findUser(userId)
        .map(user -> LoginFromNewDeviceUser.of(userId, user.createdAt(), LoginFromNewDeviceRenewedAt.of(time)))
        .orElse(LoginFromNewDeviceUser.of(userId, LoginFromNewDeviceCreatedAt.of(time), LoginFromNewDeviceRenewedAt.of(time)));
  }

}
