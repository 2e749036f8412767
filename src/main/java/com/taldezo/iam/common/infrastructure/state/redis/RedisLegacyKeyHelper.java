/*
 * Contract for deciding which state keys use the legacy Redis layout and converting them to it.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;

public interface RedisLegacyKeyHelper {

  String toLegacyKey(StateRepositoryKey stateRepositoryKey);

  boolean mustTransformToLegacyKey(StateRepositoryKey stateRepositoryKey);
}
