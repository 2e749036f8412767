/*
 * Runnable wrapper that invokes one keep-alive service and times the call with the wall clock.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.Duration;
import java.time.Instant;

public record RedisPollingTask(LockKeepAliveService lockKeepAliveService) implements Runnable {

  private static final ELogger LOG = ELoggerFactory.getLogger(RedisPollingTask.class);

  @Override
  public void run() {
    Instant start = Instant.now();
    lockKeepAliveService.keepAliveLocks();
    Instant end = Instant.now();
    Duration duration = Duration.between(start, end);
    // Only calls over 3000 ms are logged; for example, 3200 ms warns while exactly 3000 ms does
    // not. A thrown exception skips the timing entirely.
    if (duration.toMillis() > 3000) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
          "Redis roundtrip to extend lock lifetimes was slow and took %s ms."
              .formatted(duration.toMillis()));
    }
  }


}
