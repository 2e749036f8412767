/*
 * Works out the wait imposed after failed logins as initialLoginDelay times
 * exponentialLockoutFactor raised to (failures - 1), plus linearLockoutFactor times (failures - 1)
 * milliseconds. The three immutable fields feed computeDelay, which every public delay method ends
 * in. getTempLockedUntil turns that delay into an end time counted from the user's latest login
 * attempt, and other overloads first short-circuit for factor-independent delays, locked users or
 * a password changed since the last attempt.
 */
package com.taldezo.iam.core.misc.authen.locking;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.google.common.base.Preconditions;

import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/** Calculates how long a user is temporarily locked after failed login attempts. */
@Getter
@AllArgsConstructor
@Builder(toBuilder = true)
public final class ExponentialTemporaryLockingCalculator {

  static final double DEFAULT_EXPONENTIAL_LOCKOUT_FACTOR = 1;
  static final int DEFAULT_LINEAR_LOCKOUT_FACTOR = 0;

  private final Duration initialLoginDelay;

  private final double exponentialLockoutFactor;

  private final int linearLockoutFactor;

  /**
   * Holds the defaults that builder() copies, so a built instance leaves unset fields at zero
   * delay, factor 1 and linear 0.
   */
  private ExponentialTemporaryLockingCalculator() {
    initialLoginDelay = Duration.ZERO;
    exponentialLockoutFactor = DEFAULT_EXPONENTIAL_LOCKOUT_FACTOR;
    linearLockoutFactor = DEFAULT_LINEAR_LOCKOUT_FACTOR;
  }

  /** Returns a builder preset with the default values. */
  public static ExponentialTemporaryLockingCalculatorBuilder builder() {
    return new ExponentialTemporaryLockingCalculator().toBuilder();
  }

  /**
   * Empty when there are no failures or no recorded attempt, or when the computed end time is not
   * after now.
   */
  public Optional<Instant> getTempLockedUntil(final PersistentUser user) {
    Preconditions.checkNotNull(user);

    if (user.getFailedLogins() == 0 || user.getLatestLoginAttempt() == null) {
      return Optional.empty();
    }

    Duration delay = computeDelayAfterFailedLogins(user.getFailedLogins());

    return calculateDateFromTempLockingDelay(delay, user.getLatestLoginAttempt().toInstant());
  }

  private Optional<Instant> calculateDateFromTempLockingDelay(final Duration delay, final Instant latestLoginAttempt) {
    try {
      final Instant tempLockedUntil = Instant.ofEpochMilli(Math.addExact(
          latestLoginAttempt.toEpochMilli(), delay.toMillis()));

      return tempLockedUntil.isAfter(Instant.now()) ? Optional.of(tempLockedUntil) : Optional.empty();
    } catch (final ArithmeticException e) {
      // Adding the delay overflowed the millisecond range, so the lock is treated as lasting until
      // the latest representable instant.
      return Optional.of(Instant.ofEpochMilli(Long.MAX_VALUE));
    }
  }

  /**
   * With factor 1 and linear 0 the delay is initialLoginDelay for any failure count, so no user
   * data is needed.
   */
  public boolean isLockTimeoutUserDependent() {
    return (exponentialLockoutFactor != 1) || (linearLockoutFactor != 0);
  }

  /**
   * Falls back to initialLoginDelay when the delay does not depend on the user, when the user is
   * locked, or when loading the user throws.
   */
  public Duration computeDelayAfterFailedLogins(final Provider<PersistentUserWithPassword> userProvider) {
    if (!isLockTimeoutUserDependent()) {
      // delay is the same for all users
      return initialLoginDelay;
    }

    try {
      PersistentUserWithPassword user = userProvider.get();
      if (user.isLocked()) {
        // provide the delay for a permanently locked user
        return initialLoginDelay;
      }
      return computeDelayAfterFailedLogins(user.getFailedLogins());
    } catch (final RuntimeException e) {
      // could not get user info: ignore delay logic to avoid failing the authentication
      return initialLoginDelay;
    }
  }

  public Duration computeDelayAfterFailedLoginsAndReturn0IfPasswordWasChangedSinceLastLoginAttempt(
      final PersistentUserWithPassword user
  ) {
    Preconditions.checkNotNull(user);

    final Date latestLoginAttempt = user.getLatestLoginAttempt();
    final Date latestPasswordChange = user.getLatestPasswordChangeTimestamp();

    // A password change at or after the latest attempt resets the delay to zero.
    if ((latestLoginAttempt != null)
        && (latestPasswordChange != null)
        && (!latestPasswordChange.before(latestLoginAttempt))
    ) {
      return Duration.ZERO;
    }

    return computeDelayAfterFailedLogins(user.getFailedLogins());
  }

  public Duration computeDelayAfterFailedLogins(final int numberOfFailedLogins) {
    return computeDelay(
        numberOfFailedLogins, initialLoginDelay, exponentialLockoutFactor, linearLockoutFactor);
  }

  static Duration computeDelay(
      final int numberOfFailedLogins,
      final Duration initialLoginDelay,
      final double exponentialLockoutFactor,
      final int linearLockoutFactor
  ) {
    // One failure or fewer gives exponent 0 and just the initial delay; for example 1000 ms,
    // factor 2, linear 500 and 3 failures give 1000 * 4 + 2 * 500 = 5000 ms.
    final long exp = Math.max(numberOfFailedLogins - 1, 0);
    final long fac = Math.max(numberOfFailedLogins - 1, 0);

    try {
      long expotentialDelay = (long) (
          initialLoginDelay.toMillis() * Math.pow(exponentialLockoutFactor, exp));
      long linearDelay = Math.multiplyExact(fac, linearLockoutFactor);
      return Duration.ofMillis(Math.addExact(expotentialDelay, linearDelay));
    } catch (final ArithmeticException e) {
      // Overflow in the linear product or the sum saturates to the largest millisecond duration.
      return Duration.ofMillis(Long.MAX_VALUE);
    }
  }

}
