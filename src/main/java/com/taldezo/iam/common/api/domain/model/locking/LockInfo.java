/*
 * Immutable pair of a lock reason text and the lock instant.
 */
package com.taldezo.iam.common.api.domain.model.locking;

import java.time.Instant;

import lombok.Value;

@Value
public class LockInfo {

    String lockReason;
    Instant lockDate;

}
