/*
 * Cache entry for an access token. The absolute expiry time is fixed at construction, from the
 * wall clock plus the token lifetime.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;

public class AccessTokenCacheEntry {
  private final String accessToken;
  private final Duration expiresIn;
  private final long expiresAt;

  AccessTokenCacheEntry(Duration expiresIn, String accessToken) {
    this.expiresIn = expiresIn;
    this.accessToken = accessToken;
    // For example, an entry created at 1_000_000 ms with a 30 s lifetime gets expiresAt 1_030_000.
    this.expiresAt = System.currentTimeMillis() + expiresIn.toMillis();
  }

  public boolean isExpired() {
    // The comparison is strict, so the entry above first counts as expired at 1_030_001 ms.
    return System.currentTimeMillis() > expiresAt;
  }

  @SuppressFBWarnings(justification = "generated code")
  public String getAccessToken() {
    return accessToken;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Duration getExpiresIn() {
    return expiresIn;
  }

  @SuppressFBWarnings(justification = "generated code")
  public long getExpiresAt() {
    return expiresAt;
  }
}
