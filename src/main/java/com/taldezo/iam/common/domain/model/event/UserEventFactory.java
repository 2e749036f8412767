/*
 * Contract for publishing the four user lifecycle events (locked, unlocked, created, deleted),
 * each built from a user id plus a lock reason or context data where needed.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;

public interface UserEventFactory {
    void publishUserLockedEvent(UserId userId, LockReason lockReason);

    void publishUserUnlockedEvent(UserId userId);

    void publishUserCreatedEvent(UserId userId, ContextData contextData);

    void publishUserDeletedEvent(UserId userId);

}
