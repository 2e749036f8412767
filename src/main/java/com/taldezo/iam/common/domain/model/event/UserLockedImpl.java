/*
 * Event object for a locked user that adds the lock reason to the base user event and reports
 * USER_LOCKED. UserLockedSubscribedEvent reads the lock reason's resource key to filter these
 * events.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.UserLocked;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Fluent accessors make Lombok generate lockReason() rather than getLockReason(), which is the
 * accessor UserLockedSubscribedEvent calls on UserLocked.
 */
@Accessors(fluent = true)
public final class UserLockedImpl extends AbstractUserEvent implements UserLocked {

    @Getter
    @SuppressFBWarnings(justification = "generated code")
    private final LockReason lockReason;

    public UserLockedImpl(EventCreationData eventCreationData, UserId userId,
        LockReason lockReason) {
        super(eventCreationData, "User Locked", userId);
        this.lockReason = lockReason;
    }

    /**
     * Returns the same text that the constructor passes to the superclass.
     */
    @Override
    public String displayName() {
        return "User Locked";
    }

    @Override
    public EventType type() {
        return CommonEventTypes.USER_LOCKED;
    }
}
