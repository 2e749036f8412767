/*
 * Decides whether a user is currently locked by working out, for each authentication method, when
 * the lockout from that method's failed logins ends, and reporting the latest end still in the
 * future. The injected strategy maps a failure count to a duration, which is added to that
 * method's most recent failed attempt, and the time provider supplies now. An empty result means
 * no lock.
 */
package com.taldezo.iam.common.domain.model.templock;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsInfo;
import com.taldezo.iam.common.api.domain.model.locking.TemporaryLockingStrategy;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

@LogicForConfig(TemporaryLockingConfig.class)
public class TemporaryLockingImpl implements TemporaryLocking {

    private final TemporaryLockingStrategy temporaryLockingStrategy;
    private final TimeProvider timeProvider;

    @Inject
    public TemporaryLockingImpl(TemporaryLockingStrategy temporaryLockingStrategy, TimeProvider timeProvider) {
        this.temporaryLockingStrategy = temporaryLockingStrategy;
        this.timeProvider = timeProvider;
    }

    @Override
    public Optional<TemporaryLock> checkTemporaryLock(PersistentUser user) {
        Collection<FailedLoginsInfo> allLogins = user.getAllFailedLogins().getFailedLoginsByAuthMethod().values();
        // Methods with no failures or no recorded latest attempt are dropped. For example, a last
        // failure at 10:00:00 with a 30 s lockout gives 10:00:30, which is reported as a lock when
        // now is 10:00:10.
        return allLogins.stream()
                .map(logins -> calculateLockoutExpiry(logins, temporaryLockingStrategy))
                .filter(Optional::isPresent).map(Optional::get)
                .filter(this::isInTheFuture)
                .max(Comparator.naturalOrder())
                .map(TemporaryLock::new);
    }

    private boolean isInTheFuture(Instant expiry) {
        // An expiry equal to the current instant counts as already expired.
        return expiry.isAfter(timeProvider.getCurrentInstant());
    }

    private static Optional<Instant> calculateLockoutExpiry(FailedLoginsInfo failedLoginsInfo,
                                                            TemporaryLockingStrategy strategy) {
        int count = failedLoginsInfo.getCount();
        if (count > 0) {
            Duration duration = strategy.calculateLockoutDuration(count);
            Optional<Instant> latestAttempt = failedLoginsInfo.getLatest();
            return latestAttempt.map(it -> calculateLockoutExpiry(it, duration));
        }
        return Optional.empty();
    }

    private static Instant calculateLockoutExpiry(Instant latestAttempt, Duration lockout) {
        // The sum is taken in epoch milliseconds, so sub-millisecond parts are dropped; an
        // overflow in a conversion or in the sum clamps the expiry to the largest millisecond
        // instant, keeping the lock in force instead of failing.
        try {
            return Instant.ofEpochMilli(Math.addExact(latestAttempt.toEpochMilli(), lockout.toMillis()));
        } catch (ArithmeticException e) {
            return Instant.ofEpochMilli(Long.MAX_VALUE);
        }
    }
}
