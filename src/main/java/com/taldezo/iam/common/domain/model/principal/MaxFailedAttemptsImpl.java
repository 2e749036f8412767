/*
 * Enforces a fixed failed-login limit across the counters of all authentication methods.
 * isExceededBy asks the counters whether any of them passes the limit. lockIfExceeded reuses that
 * check and locks a lockable that is not yet locked, with a reason naming the first exceeded
 * method. It then ends the user's sessions through the token service, publishes a locked event,
 * and writes helpdesk and signing log entries. The limit is always reported as present.
 */
package com.taldezo.iam.common.domain.model.principal;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsByAuthMethod;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.OptionalInt;

public final class MaxFailedAttemptsImpl implements MaxFailedAttempts {

  private final int maxFailedAttempts;

  private final HelpdeskLogger helpdeskLogger;
  private final SigningLogger signingLogger;
  private final UserEventFactory eventFactory;
  /**
   * Resolved through the Provider only inside the locking branch, so the service is obtained only
   * when a user is actually locked.
   */
  private final Provider<UserSessionTokenService> userSessionTokenService;

  @Inject
  public MaxFailedAttemptsImpl(
      int maxFailedAttempts,
      HelpdeskLogger helpdeskLogger,
      SigningLogger signingLogger,
      UserEventFactory eventFactory,
      Provider<UserSessionTokenService> userSessionTokenService) {
    this.maxFailedAttempts = maxFailedAttempts;
    this.helpdeskLogger = helpdeskLogger;
    this.signingLogger = signingLogger;
    this.eventFactory = eventFactory;
    this.userSessionTokenService = userSessionTokenService;
  }

  @Override
  public boolean isExceededBy(FailedLoginsByAuthMethod failedLogins) {
    return failedLogins.isAnyExceeded(maxFailedAttempts);
  }

  @Override
  public void lockIfExceeded(FailedLoginsByAuthMethod failedLogins, Lockable lockable) {
    // Skipping users who are already locked keeps a repeated failure from replacing the lock
    // reason or emitting duplicate events and log entries.
    if (isExceededBy(failedLogins) && !lockable.isLocked()) {
      AuthenticationMethod exceededAuthMethod =
          failedLogins.methodsOfExceededCounters(maxFailedAttempts).getFirst();
      TooManyAuthenticationAttemptsLockReason lockReason =
          TooManyAuthenticationAttemptsLockReason.createForAuthenticationMethod(exceededAuthMethod);
      lockable.lock(lockReason);
      UserId userId = UserId.userId(lockable.id());
      userSessionTokenService.get().handleUserLocked(userId);
      eventFactory.publishUserLockedEvent(userId, lockReason);
      helpdeskLogger.log(
          userId,
          "User locked because of too many failed attempts with method "
              + LogUtil.quote(exceededAuthMethod.getId()));
      signingLogger.log(
          "Locked user '%s' because of too many failed attempts for counter for method '%s'.",
          lockable.id(), exceededAuthMethod.getId());
    }
  }

  @Override
  public OptionalInt getFailedAttemptsLimit() {
    return OptionalInt.of(maxFailedAttempts);
  }
}
