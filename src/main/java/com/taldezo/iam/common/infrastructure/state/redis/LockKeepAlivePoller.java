/*
 * Process-wide scheduler that periodically runs lock keep-alive tasks for Redis. getInstance
 * lazily creates one poller with the repository's polling interval and the shared lock owner id.
 * startPolling installs a single-thread scheduler that, at a fixed rate starting immediately,
 * hands the current task set to a cached thread pool. Each task is guarded by a timeout of 80% of
 * the interval. A new startPolling shuts down the previous scheduler first, and stopPolling
 * expects an earlier start because it dereferences the scheduler.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.redisson.api.RedissonClient;

public class LockKeepAlivePoller {

  private static final ELogger LOG = ELoggerFactory.getLogger(LockKeepAlivePoller.class);

  private static LockKeepAlivePoller instance;

  private final LockOwnerId lockOwnerId;
  /**
   * This field changes only through changePollingInterval, and the new value applies at the next
   * startPolling.
   */
  private Duration pollingInterval;
  private ScheduledExecutorService schedulerService;

  public static synchronized LockKeepAlivePoller getInstance() {
    if (instance == null) {
      instance = new LockKeepAlivePoller(RedisStateRepository.LOCK_LIFETIME_POLLING_INTERVAL);
    }
    return instance;
  }

  private LockKeepAlivePoller(Duration pollingInterval) {
    this.lockOwnerId = LockOwnerId.getInstance();
    this.pollingInterval = pollingInterval;
  }

  public void startPolling(Supplier<Set<RedissonClient>> redissonClientsSupplier) {
    // The supplier is queried on every tick, so clients added or removed later are picked up, each
    // getting a fresh polling task.
    startPollingInternal(() -> createTasks(redissonClientsSupplier.get()));
  }

  public void startPolling(Set<Runnable> tasks) {
    startPollingInternal(() -> tasks);
  }

  private void startPollingInternal(Supplier<Set<Runnable>> runnableSupplier) {
    // A running scheduler is replaced, so repeated starts do not stack schedules.
    if (schedulerService != null && !schedulerService.isTerminated()) {
      schedulerService.shutdownNow();
    }
    LOG.debug("Starting to keep alive locks on redis...");
    schedulerService = Executors.newScheduledThreadPool(1);
    ExecutorService executorService = Executors.newCachedThreadPool();
    // The timeout is 80% of the interval; for example, a 10 s interval gives 8 s, so a hung task
    // is cancelled before the next tick.
    Duration taskTimeout = pollingInterval.multipliedBy(8).dividedBy(10);
    schedulerService.scheduleAtFixedRate(() -> {
          executeTaskWithTimeout(executorService, runnableSupplier.get(), taskTimeout);
        }, 0,
        pollingInterval.toNanos(), // initialDelay, interval
        TimeUnit.NANOSECONDS); // unit
  }

  public void startPolling(Runnable task) {
    startPolling(Set.of(task));
  }

  private Set<Runnable> createTasks(Set<RedissonClient> redissonClients) {
    return redissonClients.stream()
        .map(RedisPollingTaskFactory::createPollingTask)
        .collect(Collectors.toSet());
  }

  public void stopPolling() {
    LOG.debug("Stopping polling to keep alive locks...");
    schedulerService.shutdownNow();
  }

  @VisibleForTesting
  void changePollingInterval(Duration pollingInterval) {
    this.pollingInterval = pollingInterval;
  }

  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
  // Future is not used as our timeout is submitted and controlled by the same executor service.
  private void executeTaskWithTimeout(ExecutorService executorService, Set<Runnable> tasks,
      Duration timeout) {
    for (Runnable task : tasks) {
      // Each task gets its own watcher submitted to the same pool. The watcher waits on the task's
      // future, cancels it with interruption on timeout and logs failures. A NullPointerException
      // cause gets a shorter message without the stack trace.
      executorService.submit(() -> {
        Future<?> timeoutFuture = executorService.submit(task);
        try {
          timeoutFuture.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
          LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Timeout occurred during extension of lock "
              + "lifetimes for lock owner %s. Aborting task.".formatted(lockOwnerId.value()), e);
          timeoutFuture.cancel(true);
        } catch (InterruptedException ignored) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
          if (e.getCause() instanceof NullPointerException) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to connect to redis during extension "
                + "of lock lifetimes. This situation is known to occur during config activations.");
          } else {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Exception occurred during extension of lock "
                + "lifetimes for lock owner %s: ".formatted(lockOwnerId.value()), e);
          }
        }
      });
    }
  }
}
