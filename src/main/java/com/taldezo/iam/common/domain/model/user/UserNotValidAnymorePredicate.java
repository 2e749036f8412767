package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.time.Duration;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * A {@link PersistentUserPredicate} which returns <code>true</code> if current time is after
 * <code>user.validTo + gracePeriod.</code> and <code>user.validTo</code> is not <code>null</code>.
 */
@Builder
@AllArgsConstructor
public class UserNotValidAnymorePredicate implements PersistentUserPredicate {

	private final int gracePeriod; // in days

	@Override
	public boolean evaluate(PersistentUser user) {
		// A user without validTo never expires.
		if (user.getValidTo() == null) {
			return false;
		}

		// A validTo at 12:00 with gracePeriod 3 gives 12:00 three days later. Zero checks validTo
		// itself.
		Instant validToWithGracePeriod = user.getValidTo().toInstant().plus(Duration.ofDays(gracePeriod));

		return Instant.now().isAfter(validToWithGracePeriod);
	}

}
