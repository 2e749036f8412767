/*
 * Declares storage for user trail log entries: single and batch insertion, paged lookup per user,
 * and age-based counting and limited deletion of old entries.
 */
package com.taldezo.iam.common.domain.model.usertrail;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.log.usertrail.UserTrailLog;

import java.time.Duration;
import java.util.List;

public interface UserTrailLogRepository {

  int insert(UserTrailLog trailLog);

  int insert(List<UserTrailLog> trailLog);

  List<UserTrailLog> findBy(UserId userId, int limit, int offset);

  int deleteOlderThan(Duration maxAge, int limit);

  int countOlderThan(Duration maxAge);
}
