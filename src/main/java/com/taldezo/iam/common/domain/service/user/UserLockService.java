package com.taldezo.iam.common.domain.service.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.domain.model.user.UserLockState;

import lombok.NonNull;

/**
 * Interface to lock and unlock user.
 * <p>
 * The user locks are stored in the user store. User locks for different reasons are distinguished via their lock name.
 * See {@link UserLockState}.
 */
public interface UserLockService {

    /**
     * Get the user lock state.
     */
    UserLockState getUserLockState(@NonNull UserId userId);

    /**
     * Lock user for reason.
     *
     * @param reason reason for locking.
     * @return user lock state
     */
    UserLockState lockUser(@NonNull UserId userId, @NonNull String reason);

    /**
     * Lock user for reason.
     * <p>
     * If the user is already locked, nothing happens.
     *
     * @param reason reason for locking.
     * @return user lock state
     */
    UserLockState lockUser(@NonNull UserId userId, @NonNull LockReason reason);

    /**
     * Unlock user.
     * <p>
     * If the user is not locked, nothing happens.
     *
     * @return user lock state
     */
    UserLockState unlockUser(@NonNull UserId userId);

    /**
     * Check if a user is locked for a specific reason.
     */
    boolean isLockedForReason(@NonNull UserId userId, @NonNull LockReason reason);
}
