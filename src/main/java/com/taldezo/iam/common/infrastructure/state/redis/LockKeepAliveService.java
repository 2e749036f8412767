package com.taldezo.iam.common.infrastructure.state.redis;

/**
 * Implemented once per Redis client and run on every polling tick.
 */
public interface LockKeepAliveService {

  /**
   * Extends the expiration of all acquired locks of the lock owner of this Redisson client.
   */
  void keepAliveLocks();
}
