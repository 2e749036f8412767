/*
 * Repository that stores and deletes nothing: both inserts, the delete and the count return 0, and
 * findBy returns an empty immutable list, so callers see the same contract with no database behind
 * it.
 */
package com.taldezo.iam.common.infrastructure.usertrail;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.log.usertrail.UserTrailLog;

import java.time.Duration;
import java.util.List;

public final class UserTrailLogNullRepositoryImpl implements UserTrailLogRepository {

	@Override
	public int insert(UserTrailLog userTrailLogEntry) {
		return 0;
	}

	@Override
	public int insert(List<UserTrailLog> userTrailLogEntries) {
		return 0;
	}

	@Override
	public List<UserTrailLog> findBy(UserId userId, int limit, int offset) {
		return List.of();
	}

	@Override
	public int deleteOlderThan(Duration retainUserTrailLogPeriod, int batchSize) {
		return 0;
	}

	@Override
	public int countOlderThan(Duration retainUserTrailLogPeriod) {
		return 0;
	}
}
