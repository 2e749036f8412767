/*
 * Appends user trail entries by handing each one straight to the injected repository's
 * single-entry insert; the repository's returned row count is discarded.
 */
package com.taldezo.iam.common.infrastructure.usertrail;

import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.log.usertrail.UserTrailLog;
import com.taldezo.iam.log.usertrail.UserTrailLogAppender;

import lombok.NonNull;

public final class UserTrailLogDatabaseAppender implements UserTrailLogAppender {

	@NonNull
	private final UserTrailLogRepository userTrailLogRepository;

	public UserTrailLogDatabaseAppender(@NonNull UserTrailLogRepository userTrailLogRepository) {
		this.userTrailLogRepository = userTrailLogRepository;
	}

	@Override
	public void append(UserTrailLog logEntry) {
		userTrailLogRepository.insert(logEntry);
	}
}
