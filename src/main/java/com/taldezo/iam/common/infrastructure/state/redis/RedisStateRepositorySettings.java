/*
 * Wraps the key settings, the only value these repository settings carry.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

public record RedisStateRepositorySettings(RedisStateRepositoryKeySettings keySettings) {
}
