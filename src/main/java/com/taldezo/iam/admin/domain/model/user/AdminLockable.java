/*
 * Wraps a PersistentUser as a Lockable for admin use. Locking, lock state and unlocking are passed
 * to a second Lockable, which by default is a LockableImpl built on the same user. fromUser and
 * toUser are marked for the adapt mechanism and convert between the user and this wrapper.
 */
package com.taldezo.iam.admin.domain.model.user;

import com.taldezo.iam.base.misc.adapt.AdaptFrom;
import com.taldezo.iam.base.misc.adapt.AdaptTo;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.google.common.annotations.VisibleForTesting;

public class AdminLockable implements Lockable {

    private final PersistentUser user;
    private final Lockable commonLockable;

    private AdminLockable(PersistentUser user) {
        this(user,
            new LockableImpl(user)
        );
    }

    @AdaptFrom
    public static AdminLockable fromUser(PersistentUser user) {
        return new AdminLockable(user);
    }

    @VisibleForTesting
    AdminLockable(PersistentUser user, Lockable commonLockable) {
        this.user = user;
        this.commonLockable = commonLockable;
    }

    @AdaptTo
    public PersistentUser toUser() {
        return getUser();
    }

    /**
     * The user's name serves as this object's identifier.
     */
    public String id() {
        return user.getName();
    }

    @Override
    public void unlock() {
        // The delegate unlocks first, and only then is the user's unlock-attempt count reset.
        commonLockable.unlock();
        this.getUser().resetUnlockAttempts();
    }

    @VisibleForTesting
    PersistentUser getUser() {
        return user;
    }

    @Override
    public void lock(LockReason reason) {
        commonLockable.lock(reason);
    }

    @Override
    public void lock(String reason) {
        commonLockable.lock(reason);
    }

    @Override
    public UserLockState lockState() {
        return commonLockable.lockState();
    }
}
