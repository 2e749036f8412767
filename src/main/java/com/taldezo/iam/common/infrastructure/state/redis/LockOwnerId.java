/*
 * Lazily created singleton holding this process's lock owner name: a fixed prefix, the application
 * identifier and a random UUID. The UUID keeps owners distinct for two processes with the same
 * application id, and the value stays the same for the life of the class.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.core.misc.util.config.Config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@SuppressFBWarnings(justification = "generated code")
@EqualsAndHashCode
@ToString
final class LockOwnerId {

  private static final String LOCK_OWNER_PREFIX = "lock-owner-";

  private static LockOwnerId instance;

  private final String value;

  private LockOwnerId(String value) {
    this.value = value;
  }

  public static synchronized LockOwnerId getInstance() {
    if (instance == null) {
      instance = new LockOwnerId(buildId());
    }
    return instance;
  }

  private static String buildId() {
    return LOCK_OWNER_PREFIX + Config.getAppIdentifier().id() + "-" + UUID.randomUUID();
  }

  public String value() {
    return value;
  }

}
