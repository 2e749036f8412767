package com.taldezo.iam.admin.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.common.domain.service.logs.UserTrailLogParserHelper;
import com.taldezo.iam.log.usertrail.UserTrailLog;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Pages through one user's trail logs and reports whether more logs exist past the returned page.
 */
public final class UserTrailLogsRestResponseService {

  /** Minimum number of logs fetched per request. */
  private static final int LIMIT_MIN = 1;

  /** Maximum number of logs fetched per request. */
  private static final int LIMIT_MAX = 500;

  private final Provider<UserTrailLogRepository> logRepository;

  @Inject
  UserTrailLogsRestResponseService(Provider<UserTrailLogRepository> logRepository) {
    this.logRepository = logRepository;
  }

  /**
   * Fetches logs for the specific user.
   *
   * <p>The limit must be at least {@value #LIMIT_MIN} and less than or equal to {@value
   * #LIMIT_MAX}.
   *
   * @param userId the user id
   * @param limit maximum of log entries to be fetched
   * @param offset non-negative offset count (for pagination)
   * @return the logs (possibly empty)
   * @throws ViolationException if the limit is not within the allowed range or the offset not
   *     greater or equal to 0
   */
  public LogsSearchResult getLogs(UserId userId, int limit, int offset) {
    // Both checks run before the repository is touched, so invalid input never reaches the store.
    assertLimitWithinAllowedRange(limit);
    assertOffsetWithinAllowedRange(offset);

    // Fetch one more than allowed to indicate a future call will yield results.
    List<UserTrailLog> userTrailLogs = logRepository.get().findBy(userId, limit + 1, offset);

    // For example, limit 20 fetches up to 21 entries. If 21 come back, 20 are returned and
    // hasMoreLogsInSource is true. Since limit is at most LIMIT_MAX, limit + 1 cannot overflow.
    return new LogsSearchResult(
        userTrailLogs.stream().map(UserTrailLogParserHelper::mapToLog).limit(limit).toList(),
        userTrailLogs.size() > limit);
  }

  /**
   * Assert the given search result limit is within the allowed range.
   *
   * @param limit the search result limit
   * @throws ViolationException if the limit is not within the allowed range
   */
  private static void assertLimitWithinAllowedRange(int limit) {
    if (limit < LIMIT_MIN || limit > LIMIT_MAX) {
      throw new ViolationException(
          String.format(
              "Log limit %d is not within range from %d to %d (inclusive).",
              limit, LIMIT_MIN, LIMIT_MAX));
    }
  }

  /**
   * Assert that the given offset is greater or equal to 0.
   *
   * @param offset the search result offset
   * @throws ViolationException if the offset not greater or equal to 0
   */
  private static void assertOffsetWithinAllowedRange(int offset) {
    if (offset < 0) {
      throw new ViolationException("Offset must be non-negative.");
    }
  }
}
