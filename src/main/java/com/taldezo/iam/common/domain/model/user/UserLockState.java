/*
 * Immutable snapshot of a user's lock status, built through the Lombok builder, with getters,
 * equality and toString generated by Lombok. It records the user id, whether the user is locked,
 * an optional reason and date, and whether the state was updated. equalReason compares the stored
 * reason to another one by resource key.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
public final class UserLockState {

	private final UserId userId;
	private final boolean locked;
	private final Optional<LockReason> reason;
	private final Optional<Date> lockDate;
	private final boolean stateUpdated;

	@Builder
	private UserLockState(
			UserId userId,
			Optional<LockReason> reason,
			boolean locked,
			@Nullable Date lockDate,
			boolean stateUpdated) {
		this.userId = userId;
		this.locked = locked;
		this.reason = reason;
		// The builder takes a nullable date and wraps it here, so an unset date becomes
		// Optional.empty().
		this.lockDate = Optional.ofNullable(lockDate);
		this.stateUpdated = stateUpdated;
	}

	public boolean equalReason(LockReason lockReason) {
		return equalReason(lockReason.getResourceKey());
	}

	/**
	 * Returns false when no reason is stored. Otherwise it compares resource keys with
	 * String.equals, which is case-sensitive.
	 */
	public boolean equalReason(String lockReason) {
		return reason.isPresent() && reason.get().getResourceKey().equals(lockReason);
	}

}
