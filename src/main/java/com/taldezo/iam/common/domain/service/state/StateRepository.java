package com.taldezo.iam.common.domain.service.state;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.common.domain.model.state.FindResult;
import com.taldezo.iam.common.domain.model.state.InsertAndUnlockAdditionalKeysResult;
import com.taldezo.iam.common.domain.model.state.InsertResult;
import com.taldezo.iam.common.domain.model.state.LockAndFindResult;
import com.taldezo.iam.common.domain.model.state.LockResult;
import com.taldezo.iam.common.domain.model.state.PutResult;
import com.taldezo.iam.common.domain.model.state.RemoveAndUnlockResult;
import com.taldezo.iam.common.domain.model.state.RemoveResult;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.model.state.UpdateAndUnlockResult;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * A repository for storing meta information. The {@link StateRepositoryKey} consists of a unique ID and a
 * {@link StateRepositoryKey.StateEntryType}, which allows the {@link StateRepositoryKey} to be used by different kind
 * of {@link StateRepository}s.
 * <p>
 * <em>Important:</em> The {@link StateRepository} allows to lock the {@link StateRepositoryKey}. Several requests
 * can act on the same entry such that there is the danger of race conditions. In order to avoid race conditions it is
 * necessary that the control flow locks the {@link StateRepository} by calling {@link #lock(StateRepositoryKey)}. The
 * lock gets removed automatically whenever the state is updated or removed. Still, the lock needs to be released when
 * an error occurs.
 */
@LogicForConfig(StateRepositoryConfig.class)
public interface StateRepository {

    /**
     * Insert the given value (JSON) into the state repository and mark that as a locked value. The lock will be
     * automatically removed after the state is removed or if it was locked for 5 minutes.
     */
    InsertResult insert(
            StateRepositoryKey createKey,
            String value,
            StateTimeout timeout,
            StateRepositoryKey... additionalKeysToUnlock);

    /**
     * Put the given value (JSON) into the state repository with the specified create and expiration timestamp. The
     * value may only be put into the repository if it is not locked. The lock will be automatically removed after the
     * state is removed or if it was locked for 5 minutes.
     */
    PutResult put(
            StateRepositoryKey createKey,
            String value,
            StateTimeout timeout);

    /**
     * Find the given value (JSON) from the state repository. Do not mark as locked.
     */
    FindResult find(StateRepositoryKey key);

    /**
     * Simply find the value from the state repository.
     */
    Optional<String> findReadOnly(StateRepositoryKey key);

    /**
     * Remove the given value from the repository store.
     */
    RemoveResult remove(StateRepositoryKey key);

    /**
     * Find the given value (JSON) from the state repository and mark it as locked. The value may only be returned
     * if it is not locked. The lock will be automatically removed after the state is removed or if it was locked for 5
     * minutes.
     */
    LockAndFindResult lockAndFind(StateRepositoryKey key);

    /**
     * Update the given value (JSON) in the state repository with the specified expiration timestamp and remove
     * the lock from the state repository keys. The value may only be updated if it is locked.
     */
    UpdateAndUnlockResult updateAndUnlock(
            StateRepositoryKey key,
            String value,
            StateTimeout timeout,
            StateRepositoryKey... additionalKeysToUnlock);

    /**
     * Insert the given value (JSON) into the persistent state repository and remove the lock from the state repository
     * keys. The value may only be inserted if it is locked. This method is used to transfer data from one state entry
     * type to another.
     */
    InsertAndUnlockAdditionalKeysResult insertAndUnlockAdditionalKeys(
            StateRepositoryKey createKey,
            String value,
            StateTimeout timeout,
            StateRepositoryKey... additionalKeysToUnlock);

    /**
     * Remove the given value from the state repository and remove the lock from the additional state repository keys.
     * The value may only be removed if it was locked. This method is used to transfer data from one state entry type to
     * another.
     */
    RemoveAndUnlockResult removeAndUnlock(StateRepositoryKey removeKey);

    /**
     * Remove the given value from the state repository and force to remove the lock from the additional state repository
     * keys.
     */
    void removeAndForceUnlock(StateRepositoryKey removeKey);

    /**
     * Lock the value with the given key in the state repository. Wait for it if it is already locked
     * <p>
     * Important: Each lock must be unlocked after the corresponding state was removed. The lock gets automatically
     * removed when the state gets removed. Still, in error cases it can happen that the value does not get removed and
     * it will end up in an invalid state.
     * <p>
     * The value is removed automatically with each StateRepository access when its last update time stamp exceeds the
     * max lock lifetime here.
     */
    LockResult lock(StateRepositoryKey key);

    /**
     * Unlock the value with the given {@link StateRepositoryKey}, if the value is still locked.
     */
    boolean unlock(StateRepositoryKey key);

    /**
     * Clear all state entries from the current {@link StateRepository}.
     */
    void clear();

    /**
     * Retrieve all state repository lock keys.
     */
    List<StateRepositoryLockKey> retrieveAllLockKeys();

    /**
     * Lock entries from a state repository are cleared by a {@link StateRepository} implementation after this amount of
     * time even if they are still locked (e.g. due to a situation where a request unexpected terminated a JVM and
     * therefore th lock wasn't unlocked properly).
     */
    Duration MAX_LOCK_LIFETIME = Duration.ofMinutes(5);
}
