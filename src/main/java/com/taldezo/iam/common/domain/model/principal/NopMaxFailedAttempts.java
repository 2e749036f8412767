/*
 * Applies no failed-login limit. Counters never count as exceeded, nothing is locked, and the
 * limit is empty, which makes UserPrincipalImpl.getRemainingAttempts return empty as well.
 */
package com.taldezo.iam.common.domain.model.principal;

import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsByAuthMethod;
import com.taldezo.iam.common.domain.model.user.Lockable;

import jakarta.inject.Inject;

import java.util.OptionalInt;

/** Failed attempts handling without any limit; never locks a user. */
public final class NopMaxFailedAttempts implements MaxFailedAttempts {

  @Inject
  public NopMaxFailedAttempts() {}

  @Override
  public boolean isExceededBy(FailedLoginsByAuthMethod failedLogins) {
    return false;
  }

  @Override
  public void lockIfExceeded(FailedLoginsByAuthMethod failedLogins, Lockable lockable) {
    // intentional no-op
  }

  @Override
  public OptionalInt getFailedAttemptsLimit() {
    return OptionalInt.empty();
  }
}
