/*
 * Static check of whether a user has a pending next authentication method and has entered the hint
 * window before its migration date.
 */
package com.taldezo.iam.authentication.domain.model.migration.condition;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public final class HintPeriodHelper {

	private HintPeriodHelper() {
	}

	public static boolean isUserWithinMigrationHintPeriod(PersistentUser user, Duration hintPeriod) {
		String nextAuthMethod = user.getNextAuthMethod();
		if (StringUtils.isBlank(nextAuthMethod)) {
			return false;
		}
		Date migrationDate = user.getAuthMigrationDate();
		if (migrationDate == null) { // migration date is not defined
			return true;
		}
		// E.g. a migration date 30 days out with a 14-day hint period opens the window in 16 days,
		// so the result is false until then.
		Instant startOfPeriod = migrationDate.toInstant().minus(hintPeriod);
		return startOfPeriod.isBefore(Instant.now());
	}
}
