/*
 * Adapts a PersistentUser to Lockable by writing the lock flag, reason and date straight onto the
 * wrapped user. The AdaptFrom and AdaptTo pair converts between the two types, with the same user
 * object on both sides. Nothing is saved here; stateUpdated only records that lock or unlock was
 * called on this wrapper.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.AdaptFrom;
import com.taldezo.iam.base.misc.adapt.AdaptTo;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.locking.LockReasons;

import java.util.Date;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * A {@link Lockable} decorator on top of a {@link PersistentUser}
 */
public class LockableImpl implements Lockable {
    @Getter(AccessLevel.PACKAGE)
    private final PersistentUser user;

    /**
     * Set by lock and unlock and never reset; a fresh wrapper around the same user reports false.
     */
    private boolean stateUpdated;

    public LockableImpl(PersistentUser user) {
        this.user = user;
    }

    @AdaptFrom
    public static LockableImpl fromUser(PersistentUser user) {
        return new LockableImpl(user);
    }

    @AdaptTo
    public PersistentUser toUser() {
        return user;
    }

    @Override
    public String id() {
        return user.getName();
    }

    @Override
    public void lock(LockReason reason) {
        // Only the reason's resource key is stored; lockState turns it back into a LockReason
        // through LockReasons.toLockReason.
        lock(reason.getResourceKey());
    }

    @Override
    public void lock(String reason) {
        user.setLocked();
        user.setLockReason(reason);
        // The date is the current time on every call, so locking an already locked user moves its
        // lock date.
        user.setLockDate(new Date());
        stateUpdated = true;
    }

    @Override
    public void unlock() {
        user.setLocked(false);
        user.setLockDate(null);
        user.setLockReason(null);
        // Unlocking also clears all failed-login counters, so the user does not restart with
        // counts from before the lock.
        user.resetFailedLogins();
        user.getAllFailedLogins().resetAllFailedLoginCounters();
        stateUpdated = true;
    }

    @Override
    public UserLockState lockState() {
        return UserLockState.builder()
                .userId(UserId.userId(user.getName()))
                .reason(Optional.ofNullable(user.getLockReason()).map(LockReasons::toLockReason))
                .locked(user.isLocked())
                .lockDate(user.getLockDate())
                .stateUpdated(stateUpdated)
                .build();
    }

}
