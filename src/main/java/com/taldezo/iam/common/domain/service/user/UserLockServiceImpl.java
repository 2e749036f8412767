/*
 * Locks and unlocks users kept in a UserStore. Each method reads the user through a
 * PersistentUserAdapter as a Lockable, changes its lock state and writes it back through
 * adapter.from. A lock or unlock that changes state is followed by a signed log entry and a
 * published event, and locking also notifies the UserSessionTokenService. A request for a state
 * the user already has only logs and returns the current state. The same collaborators can be
 * reused with another store through withDedicatedUserStore.
 */
package com.taldezo.iam.common.domain.service.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.locking.LockReasons;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.NonNull;

@Builder
public class UserLockServiceImpl implements UserLockService {

    private final UserStore userStore;
    private final PersistentUserAdapter<Lockable> adapter;
    private final SigningLogger signingLogger;
    private final UserEventFactory eventFactory;
    private final Provider<UserSessionTokenService> userSessionTokenService;

    @Inject
    public UserLockServiceImpl(UserStore userStore, PersistentUserAdapter<Lockable> adapter, SigningLogger signingLogger,
            UserEventFactory eventFactory, Provider<UserSessionTokenService> userSessionTokenService) {
        this.userStore = userStore;
        this.adapter = adapter;
        this.signingLogger = signingLogger;
        this.eventFactory = eventFactory;
        this.userSessionTokenService = userSessionTokenService;
    }

    @Override
    public UserLockState getUserLockState(@NonNull UserId userId) {
        // getByIdentity receives the raw string value of the UserId, and each method reloads the
        // user, so no lock state is kept between calls.
        final Lockable lockable = adapter.to(userStore.getByIdentity(userId.getValue()));
        return lockable.lockState();
    }

    @Override
    public UserLockState lockUser(@NonNull UserId userId, @NonNull String reason) {
        // Converts the string through LockReasons.toLockReason and delegates to the LockReason
        // overload, so both overloads share its already-locked check.
        return lockUser(userId, LockReasons.toLockReason(reason));
    }

    @Override
    public UserLockState lockUser(@NonNull UserId userId, @NonNull LockReason reason) {
        final Lockable lockable = adapter.to(userStore.getByIdentity(userId.getValue()));
        if (lockable.lockState().isLocked()) {
            // already locked
            signingLogger.log("Received request to lock user \"%s\". But user was already locked.", userId);
            return lockable.lockState();
        }

        lockable.lock(reason);
        // Token handling runs before the store update, so if it throws, the locked state is not
        // persisted and no event is published.
        userSessionTokenService.get().handleUserLocked(userId);
        userStore.update(adapter.from(lockable));

        signingLogger.log("Locked user \"%s\" with reason %s", userId, reason.getResourceKey());
        // The event is published only after the update and the log entry have completed.
        eventFactory.publishUserLockedEvent(userId, reason);
        return lockable.lockState();
    }

    @Override
    public UserLockState unlockUser(@NonNull UserId userId) {
        final Lockable lockable = adapter.to(userStore.getByIdentity(userId.getValue()));

        if (!lockable.lockState().isLocked()) {
            // not locked
            signingLogger.log("Received request to unlock user \"%s\". But user \"%s\" was not locked.", userId, userId);
            return lockable.lockState();
        }

        // Unlike locking, unlocking does not call the token service.
        lockable.unlock();
        userStore.update(adapter.from(lockable));

        signingLogger.log("Unlocked user \"%s\"", userId);
        eventFactory.publishUserUnlockedEvent(userId);
        return lockable.lockState();
    }

    @Override
    public boolean isLockedForReason(@NonNull UserId userId, @NonNull LockReason reason) {
        final UserLockState lockState = adapter.to(userStore.getByIdentity(userId.getValue())).lockState();
        // Returns false for an unlocked user and for a user locked for a different reason.
        return lockState.isLocked() && lockState.equalReason(reason);
    }

    /**
     * Builds a new instance that shares every collaborator except the user store and leaves this
     * instance unchanged.
     */
    public UserLockService withDedicatedUserStore(UserStore newUserStore) {
        return new UserLockServiceImpl(newUserStore, adapter, signingLogger, eventFactory, userSessionTokenService);
    }
}
