/*
 * Contract for a failed-login limit: it tests counters against the limit, locks a lockable once
 * they exceed it, and exposes the limit, which may be absent.
 */
package com.taldezo.iam.common.domain.model.principal;

import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsByAuthMethod;
import com.taldezo.iam.common.domain.model.user.Lockable;

import java.util.OptionalInt;

public interface MaxFailedAttempts {

  boolean isExceededBy(FailedLoginsByAuthMethod failedLogins);

  void lockIfExceeded(FailedLoginsByAuthMethod failedLogins, Lockable lockable);

  OptionalInt getFailedAttemptsLimit();
}
