/*
 * Maps session and user state keys to the legacy Redis key layout. A session key becomes its id
 * plus the configured suffix, and a user key becomes its bare id. mustTransformToLegacyKey tells
 * callers which keys qualify, so toLegacyKey is called only for those.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;

public class CommonRedisLegacyKeyHelper implements RedisLegacyKeyHelper {

  private final String legacySessionSuffix;

  public CommonRedisLegacyKeyHelper(String legacySessionSuffix) {
    this.legacySessionSuffix = legacySessionSuffix;
  }

  @Override
  public String toLegacyKey(StateRepositoryKey stateRepositoryKey) {
    if (stateRepositoryKey.hasStateEntryType(StateRepositoryKey.StandardStateEntryType.SESSION)) {
      return stateRepositoryKey.id() + legacySessionSuffix;
    } else if (stateRepositoryKey.hasStateEntryType(
        StateRepositoryKey.StandardStateEntryType.USER)) {
      return stateRepositoryKey.id();
    }
    // Any other entry type fails here, so callers check mustTransformToLegacyKey first; the
    // message carries the full key value.
    throw new FailureException("Unexpected state entry type to be transformed to legacy key format "
        + "for key: " + stateRepositoryKey.value());
  }

  @Override
  public boolean mustTransformToLegacyKey(StateRepositoryKey stateRepositoryKey) {
    return stateRepositoryKey.hasStateEntryType(StateRepositoryKey.StandardStateEntryType.SESSION)
        || stateRepositoryKey.hasStateEntryType(StateRepositoryKey.StandardStateEntryType.USER);
  }
}
