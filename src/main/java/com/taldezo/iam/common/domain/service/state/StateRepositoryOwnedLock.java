/*
 * Pairs a state repository lock key with the instant that lock was created.
 */
package com.taldezo.iam.common.domain.service.state;

import java.time.Instant;

public record StateRepositoryOwnedLock(StateRepositoryLockKey lockKey, Instant lockCreationTimestamp) {
}
