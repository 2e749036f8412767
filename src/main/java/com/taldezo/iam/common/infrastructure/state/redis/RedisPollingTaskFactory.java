/*
 * Builds one keep-alive polling task per Redisson client. Each task pairs a command executor bound
 * to that client with a check that skips the work once the client is shutting down or shut down.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import org.redisson.api.RedissonClient;

public final class RedisPollingTaskFactory {

  private static final ELogger LOG = ELoggerFactory.getLogger(RedisPollingTaskFactory.class);

  public static RedisPollingTask createPollingTask(RedissonClient client) {
    return new RedisPollingTask(
        new LockKeepAliveServiceImpl(new RedisCommandExecutor(() -> client), client));
  }

  private RedisPollingTaskFactory() {
    // Throws so that even reflective instantiation fails, since the class is only a static
    // factory.
    throw new AssertionError();
  }

  public record LockKeepAliveServiceImpl(
      RedisCommandExecutor redisCommandExecutor,
      RedissonClient client) implements LockKeepAliveService {

    @Override
    public void keepAliveLocks() {
      if (client.isShuttingDown() || client.isShutdown()) {
        LOG.debug("Skipping lock keep alive polling as redisson client has been shut down.");
        return;
      }
      redisCommandExecutor.keepAliveLocks();
    }
  }
}
