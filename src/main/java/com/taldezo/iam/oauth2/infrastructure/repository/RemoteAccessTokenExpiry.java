/*
 * Caffeine expiry policy for cached remote access tokens: an entry's lifetime is the token's
 * expires-in minus a fixed margin, recomputed on create and update and left unchanged by reads.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.github.benmanes.caffeine.cache.Expiry;

import java.net.URI;
import java.time.Duration;

import lombok.NonNull;

/**
 * Calculate the expiry time depending on the TTL of the token.
 */
public class RemoteAccessTokenExpiry implements Expiry<@NonNull URI, @NonNull AccessTokenCacheEntry> {

  /**
   * Margin subtracted from the token's lifetime: expires-in of 60s caches for 55s, while 3s gives
   * 0.
   */
  private static final Duration MINIMAL_CACHE_EXPIRY = Duration.ofSeconds(5);

  @Override
  public long expireAfterCreate(URI key, AccessTokenCacheEntry token, long currentTime) {
    return determineExpiryTime(token);
  }

  @Override
  public long expireAfterUpdate(URI key, AccessTokenCacheEntry token, long currentTime, long currentDuration) {
    return determineExpiryTime(token);
  }

  @Override
  public long expireAfterRead(URI key, AccessTokenCacheEntry token, long currentTime, long currentDuration) {
    return currentDuration;
  }

  /**
   * Returns nanoseconds as Caffeine expects; a null entry or a lifetime at or under the margin
   * yields 0, so the entry expires at once.
   */
  private static long determineExpiryTime(AccessTokenCacheEntry token) {
    if (token == null) {
      return 0;
    }

    var expireAfterCreate = token.getExpiresIn().minus(MINIMAL_CACHE_EXPIRY);
    return expireAfterCreate.isNegative() ? 0 : expireAfterCreate.toNanos();
  }
}
