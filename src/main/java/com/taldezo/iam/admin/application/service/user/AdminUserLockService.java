/*
 * Wraps the shared user lock service for the admin application. Locking goes to that service
 * first; then, if a session lock behavior is configured, the behavior gets the user's id value and
 * the control cookie service. Temporary lock state is computed on demand: a temporary locking
 * object is built from the configured strategy logic and the time provider, and the user loaded
 * from the repository is checked after being adapted to a persistent user. State queries and
 * unlocking go straight to the shared service.
 */
package com.taldezo.iam.admin.application.service.user;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkPresent;
import static com.taldezo.iam.base.misc.adapt.Adapter.adapt;

import com.taldezo.iam.admin.api.domain.model.user.ManagedUser;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.users.LockingSettings;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.model.templock.TemporaryLocking;
import com.taldezo.iam.common.domain.model.templock.TemporaryLocking.TemporaryLock;
import com.taldezo.iam.common.domain.model.templock.TemporaryLockingImpl;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.common.domain.service.user.UserLockService;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.Builder;

@Builder
public class AdminUserLockService {
  private final UserLockService userLockService;
  private final LockingSettings lockingSettings;
  private final ManagedUserRepository userRepository;
  private final AirlockControlCookieService controlCookieService;
  private final TimeProvider timeProvider;

  @Inject
  public AdminUserLockService(
      UserLockService userLockService,
      LockingSettings lockingSettings,
      ManagedUserRepository userRepository,
      AirlockControlCookieService controlCookieService,
      TimeProvider timeProvider) {
    this.userLockService = userLockService;
    this.lockingSettings = lockingSettings;
    this.userRepository = userRepository;
    this.controlCookieService = controlCookieService;
    this.timeProvider = timeProvider;
  }

  /**
   * The user is locked first and the session behavior runs only after that. The returned state is
   * the one the shared service reported before the behavior ran.
   */
  public UserLockState lockUser(UserId userId, String reason) {
    final var state = userLockService.lockUser(userId, reason);
    handleLockBehavior(userId);
    return state;
  }

  /**
   * Same order as the String overload: lock first, then run the configured session behavior.
   */
  public UserLockState lockUser(UserId userId, LockReason reason) {
    final var state = userLockService.lockUser(userId, reason);
    handleLockBehavior(userId);
    return state;
  }

  /**
   * Does nothing when no session lock behavior is configured. The behavior receives the raw value
   * from UserId.getValue(), not the UserId itself.
   */
  private void handleLockBehavior(UserId userId) {
    final var lockBehavior = lockingSettings.getSessionLockBehavior();
    if (lockBehavior.isPresent()) {
      lockBehavior.get().handleUserLocked(userId.getValue(), controlCookieService);
    }
  }

  /**
   * checkPresent fails with "temporary locking not configured" before the repository is read. A
   * fresh TemporaryLockingImpl is built on each call from the strategy's logic and the time
   * provider.
   */
  public Optional<TemporaryLock> getTemporaryLockState(UserId userId) {
    final TemporaryLockingConfig tempLockConfig =
        checkPresent(lockingSettings.getTemporaryLockingConfig(), "temporary locking not configured");
    final TemporaryLocking tempLocking =
        new TemporaryLockingImpl(tempLockConfig.getTemporaryLockingStrategyConfig().getLogic(), timeProvider);

    final ManagedUser user = userRepository.getById(userId);
    // The managed user is adapted to PersistentUser because the temporary locking check takes that
    // type.
    return tempLocking.checkTemporaryLock(adapt(user).to(PersistentUser.class));
  }

  public UserLockState getUserLockState(UserId userId) {
    return userLockService.getUserLockState(userId);
  }

  public boolean isLockedForReason(UserId userId, LockReason reason) {
    return userLockService.isLockedForReason(userId, reason);
  }

  /**
   * Unlike locking, unlocking runs no session lock behavior and only delegates.
   */
  public UserLockState unlockUser(UserId userId) {
    return userLockService.unlockUser(userId);
  }
}
