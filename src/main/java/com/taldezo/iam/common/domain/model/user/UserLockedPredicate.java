/*
 * Decides whether a persistent user counts as locked under a configurable policy. The user must be
 * locked, and each configured condition must also hold. An absent grace period or pattern counts
 * as satisfied. A configured one fails when the user's lock date or lock reason is null.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * A {@link PersistentUserPredicate} which returns <code>true</code> if the user is locked, if configured
 * <code>lockedGracePeriod</code> is exceeded and if
 * configured <code>lockReasonPattern</code> matches lock reason.
 */
@Builder
@AllArgsConstructor
public final class UserLockedPredicate implements PersistentUserPredicate {

	@NonNull
	private final Optional<Duration> lockedGracePeriod;

	@NonNull
	private final Optional<Pattern> lockReasonPattern;

	@Override
	public boolean evaluate(PersistentUser user) {
		if (!user.isLocked()) {
			return false;
		}
		// Example: with a one-day grace period and a lock date two days ago, the period ended
		// yesterday, so this yields true. With no grace period configured, orElse(true) passes the
		// check.
		Boolean userWasLockedLongEnough = lockedGracePeriod
				.map(gracePeriod -> userWasLockedLongEnough(user.getLockDate(), gracePeriod))
				.orElse(true);
		Boolean lockReasonMatchesPattern = lockReasonPattern
				.map(pattern -> lockReasonMatchesPattern(user.getLockReason(), pattern))
				.orElse(true);
		return userWasLockedLongEnough && lockReasonMatchesPattern;
	}

	private static boolean lockReasonMatchesPattern(String lockReason, Pattern pattern) {
		if (lockReason == null) {
			return false;
		}
		// matches() requires the whole reason to fit the pattern, so the pattern LOCK accepts the
		// reason LOCK but not ADMIN_LOCK.
		return pattern.matcher(lockReason).matches();
	}

	private static boolean userWasLockedLongEnough(Date lockDate, Duration gracePeriod) {
		if (lockDate == null) {
			return false;
		}
		Instant gracePeriodEnd = lockDate.toInstant().plus(gracePeriod);
		// The comparison is strictly after, so at the exact end instant the user is not yet past
		// the grace period.
		return Instant.now().isAfter(gracePeriodEnd);
	}

}
