/*
 * Adapts a PersistentUser to the Lockable contract: lock and unlock write the lock flag, reason
 * and date onto the wrapped user, and lockState reads them back as a UserLockState snapshot. Two
 * constructor flags decide whether unlocking also counts the attempt, with a signed log entry, and
 * whether it resets the user's general failed logins. The failed-login counters for the listed
 * authentication methods are reset on every unlock. The stateUpdated flag is set by each lock or
 * unlock and reported in the snapshot.
 */
package com.taldezo.iam.publicselfservice.domain.model.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.locking.LockReasons;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.log.api.signing.SigningLogger;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import java.util.Date;
import java.util.List;
import java.util.Optional;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class PublicSelfServiceLockable implements Lockable {

	boolean resetFailedLoginsForHtmlLoginapp;
	boolean countUnlockAttempts;
	List<AuthenticationMethod> authenticationMethods;

	PersistentUser user;
	SigningLogger signingLogger;

	/**
	 * Starts false and is only ever set to true here, so a snapshot reports whether this instance
	 * changed the user at any point.
	 */
	@NonFinal
	private boolean stateUpdated;

	@Override
	public String id() {
		return user.getName();
	}

	@Override
	public void lock(final LockReason reason) {
		// Only the reason's resource key is stored; lockState turns it back into a LockReason
		// through LockReasons.toLockReason.
		lock(reason.getResourceKey());
	}

	@Override
	public void lock(final String reason) {
		user.setLocked();
		user.setLockReason(reason);
		user.setLockDate(new Date());
		stateUpdated = true;
	}

	@Override
	public void unlock() {
		user.setLocked(false);
		user.setLockDate(null);
		user.setLockReason(null);

		increaseUnlockAttempts();

		resetFailedLogins();

		// Runs whatever the two flags say, so the counters for the configured methods are cleared
		// on every unlock.
		user.getAllFailedLogins().resetFailedLoginCountersForMethods(authenticationMethods);
		stateUpdated = true;
	}

	private void resetFailedLogins() {
		if (resetFailedLoginsForHtmlLoginapp) {
			user.resetFailedLogins();
		}
	}

	private void increaseUnlockAttempts() {
		if (countUnlockAttempts) {
			user.increaseUnlockAttempts();
			signingLogger.log(
					"Increased unlock counter for user " + LogUtil.quote(user.getName()) + " to " + LogUtil
							.quote(user.getUnlockAttempts()) + ".");
			// The latest-attempt date is written only while counting is on.
			user.setLatestUnlockAttempt(new Date());
		}
	}

	@Override
	public UserLockState lockState() {
		return UserLockState.builder()
				.userId(UserId.userId(user.getName()))
				.reason(Optional.ofNullable(user.getLockReason()).map(LockReasons::toLockReason))
				.locked(user.isLocked())
				.lockDate(user.getLockDate())
				.stateUpdated(stateUpdated)
				.build();
	}

}
