/*
 * Caffeine expiry rule for in-memory state entries. Each event returns, in nanoseconds, the
 * shorter of the entry's lifetime and its idle timeout. Idle time therefore restarts on every read
 * or write, while the lifetime stays measured from the entry's creation instant.
 */
package com.taldezo.iam.common.infrastructure.state.inmemory;

import com.github.benmanes.caffeine.cache.Expiry;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.stream.Stream;

final class InMemoryStateRepositoryExpiryPolicy <T>
    implements Expiry<T, InMemoryStateRepositoryEntry> {

  /**
   * Returns the lifetime left, measured with the wall clock from creationInstant. For example, a
   * 10 min lifetime created 4 min ago gives 6 min, and the result goes negative once the lifetime
   * has elapsed.
   */
  private static Optional<Duration> remainingDurationUntilLifetimeElapsed(
      InMemoryStateRepositoryEntry value) {
    return value.timeout().lifetime()
        .map(lifetime -> lifetime.minus(Duration.between(value.creationInstant(), Instant.now())));
  }

  /**
   * Throws NoSuchElementException when both durations are empty, so each timeout needs a lifetime
   * or an idle timeout.
   */
  private static long minNanos(Optional<Duration> duration, Optional<Duration> otherDuration) {
    return Stream.of(duration, otherDuration).flatMap(Optional::stream)
        .min(Duration::compareTo)
        .orElseThrow()
        .toNanos();
  }

  @Override
  public long expireAfterCreate(T key, InMemoryStateRepositoryEntry value, long currentTime) {
    return minNanos(value.timeout().lifetime(), value.timeout().idleTimeout());
  }

  @Override
  public long expireAfterUpdate(T key, InMemoryStateRepositoryEntry value, long currentTime,
      long currentDuration) {
    return minNanos(remainingDurationUntilLifetimeElapsed(value), value.timeout().idleTimeout());
  }

  @Override
  public long expireAfterRead(T key, InMemoryStateRepositoryEntry value, long currentTime,
      long currentDuration) {
    return minNanos(remainingDurationUntilLifetimeElapsed(value), value.timeout().idleTimeout());
  }
}
