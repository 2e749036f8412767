/*
 * Locking contract whose default methods derive from lockState(): isLocked reads its flag, and
 * isSelfUnlockSupported asks the lock reason, answering false when no reason is recorded.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.locking.LockReason;

/**
 * Anything that can be locked.
 */
public interface Lockable {

    String id();

    void lock(LockReason reason);

    void lock(String reason);

    void unlock();

    UserLockState lockState();

    default boolean isLocked() {
        return lockState().isLocked();
    }

    default boolean isSelfUnlockSupported() {
        return lockState().getReason()
                .map(LockReason::isSelfUnlockSupported)
                .orElse(false);
    }

}
