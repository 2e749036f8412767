/*
 * User event that records the LockReason for the lock.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.locking.LockReason;

public interface UserLocked extends UserEvent {

  LockReason lockReason();
}
