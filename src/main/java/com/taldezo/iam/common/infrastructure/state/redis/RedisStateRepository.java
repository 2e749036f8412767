/*
 * Implements the state repository on Redis by forwarding every operation to a
 * RedisCommandExecutor, with no logic of its own. Each call resolves its collaborators from
 * providers at call time: the executor, the current lock id, the encryption, the settings and the
 * legacy key helper. Each call then hands the executor those it needs. Operations that read or
 * write values get the encryption and the lock id. Pure lock operations get the lock id but no
 * encryption. removeAndForceUnlock, retrieveAllLockKeys and clear get neither, so their outcome
 * does not depend on which lock id the caller holds.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.state.ExpertModeRedisStateRepositoryConfig;
import com.taldezo.iam.common.application.configuration.state.SingleModeRedisStateRepositoryConfig;
import com.taldezo.iam.common.domain.model.state.FindResult;
import com.taldezo.iam.common.domain.model.state.InsertAndUnlockAdditionalKeysResult;
import com.taldezo.iam.common.domain.model.state.InsertResult;
import com.taldezo.iam.common.domain.model.state.LockAndFindResult;
import com.taldezo.iam.common.domain.model.state.LockResult;
import com.taldezo.iam.common.domain.model.state.PutResult;
import com.taldezo.iam.common.domain.model.state.RemoveAndUnlockResult;
import com.taldezo.iam.common.domain.model.state.RemoveResult;
import com.taldezo.iam.common.domain.model.state.StateLockId;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.model.state.UpdateAndUnlockResult;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.domain.service.state.StateRepositoryLockKey;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Stores states in Redis, configured either in single mode or in expert mode.
 */
@LogicForConfig({SingleModeRedisStateRepositoryConfig.class, ExpertModeRedisStateRepositoryConfig.class})
public final class RedisStateRepository implements StateRepository {
    // Lock lifetime used when none is configured, twelve seconds.
    public static final Duration DEFAULT_LOCK_LIFETIME = Duration.ofSeconds(12);
    // At five seconds the polling interval fits twice into the twelve-second default lock
    // lifetime.
    public static final Duration LOCK_LIFETIME_POLLING_INTERVAL = Duration.ofSeconds(5);

    // Every field is a Provider whose get() is called inside each method, so a call uses whatever
    // instance the provider supplies at that moment rather than one fixed at construction.
    private final Provider<RedisCommandExecutor> redisCommandExecutor;
    // Its id() is the lock identity this repository hands to the executor for every value and lock
    // operation.
    private final Provider<StateLockId> stateLockId;

    private final Provider<StateEncryption> encryption;
    private final Provider<RedisStateRepositorySettings> settings;
    private final Provider<RedisLegacyKeyHelper> legacyKeyHelper;

    @Inject
    public RedisStateRepository(Provider<RedisCommandExecutor> redisCommandExecutor,
                                Provider<StateLockId> stateLockId,
                                Provider<StateEncryption> encryption,
                                Provider<RedisStateRepositorySettings> settings,
                                Provider<RedisLegacyKeyHelper> legacyKeyHelper) {
        this.redisCommandExecutor = redisCommandExecutor;
        this.stateLockId = stateLockId;
        this.encryption = encryption;
        this.settings = settings;
        this.legacyKeyHelper = legacyKeyHelper;
    }

    @Override
    public FindResult find(StateRepositoryKey key) {
        // Read that takes part in locking, since the lock id is passed along with the key.
        return redisCommandExecutor.get().find(key, stateLockId.get().id(), encryption.get(), settings.get(), legacyKeyHelper.get());
    }

    @Override
    public Optional<String> findReadOnly(StateRepositoryKey key) {
        // Returns only the value as an Optional, without the lock outcome that find reports in its
        // result type.
        return redisCommandExecutor.get().findReadOnly(key, stateLockId.get().id(), encryption.get(), settings.get(), legacyKeyHelper.get());
    }

    @Override
    public InsertResult insert(StateRepositoryKey key, String value, StateTimeout timeout, StateRepositoryKey... additionalLockKeys) {
        // The additional lock keys are forwarded unchanged as an array, which is empty when the
        // caller passes none.
        return redisCommandExecutor.get().insert(key, value, timeout, stateLockId.get().id(), encryption.get(), settings.get(),
                legacyKeyHelper.get(), additionalLockKeys);
    }

    @Override
    public PutResult put(StateRepositoryKey key, String value, StateTimeout timeout) {
        return redisCommandExecutor.get().put(key, value, timeout, stateLockId.get().id(), encryption.get(), settings.get(),
                legacyKeyHelper.get());
    }

    @Override
    public RemoveResult remove(StateRepositoryKey key) {
        return redisCommandExecutor.get().remove(key, stateLockId.get().id(), encryption.get(), settings.get(), legacyKeyHelper.get());
    }

    @Override
    public LockAndFindResult lockAndFind(StateRepositoryKey key) {
        return redisCommandExecutor.get().lockAndFind(key, stateLockId.get().id(), encryption.get(), settings.get(), legacyKeyHelper.get());
    }

    @Override
    public InsertAndUnlockAdditionalKeysResult insertAndUnlockAdditionalKeys(StateRepositoryKey key, String value, StateTimeout timeout,
                                                                             StateRepositoryKey... additionalLockKeys) {
        // Passes the additional keys, whose locks the executor is to release together with the
        // insert of the main key.
        return redisCommandExecutor.get().insertAndUnlockAdditionalKeys(key, value, timeout, stateLockId.get().id(), encryption.get(),
                settings.get(), legacyKeyHelper.get(), additionalLockKeys);
    }

    @Override
    public UpdateAndUnlockResult updateAndUnlock(StateRepositoryKey key, String value, StateTimeout timeout,
                                                 StateRepositoryKey... newAdditionalKeys) {
        // The varargs here carry new additional keys for the updated entry, not keys already held.
        return redisCommandExecutor.get().updateAndUnlock(key, value, timeout, stateLockId.get().id(), encryption.get(), settings.get(),
                legacyKeyHelper.get(), newAdditionalKeys);
    }

    @Override
    public RemoveAndUnlockResult removeAndUnlock(StateRepositoryKey key) {
        return redisCommandExecutor.get().removeAndUnlock(key, stateLockId.get().id(), encryption.get(), settings.get(), legacyKeyHelper.get());
    }

    @Override
    public void removeAndForceUnlock(StateRepositoryKey key) {
        // Neither the lock id nor the encryption is passed, so the lock is removed regardless of
        // which id holds it and no value is decrypted.
        redisCommandExecutor.get().removeAndForceUnlock(key, settings.get(), legacyKeyHelper.get());
    }

    @Override
    public LockResult lock(StateRepositoryKey key) {
        // Lock and unlock handle no stored values, so no encryption is passed.
        return redisCommandExecutor.get().lock(key, stateLockId.get().id(), settings.get(), legacyKeyHelper.get());
    }

    @Override
    public boolean unlock(StateRepositoryKey key) {
        return redisCommandExecutor.get().unlock(key, stateLockId.get().id(), settings.get(), legacyKeyHelper.get());
    }

    @Override
    public List<StateRepositoryLockKey> retrieveAllLockKeys() {
        // Needs only the settings, because it lists lock keys for the configured key settings
        // rather than for one caller.
        return redisCommandExecutor.get().retrieveAllLockKeys(settings.get());
    }

    @Override
    public void clear() {
        // Called without settings or lock id, so the scope of the clear is left entirely to the
        // executor.
        redisCommandExecutor.get().clear();
    }

    @VisibleForTesting
    public RedisCommandExecutor getRedisCommandExecutor() {
        // Exposes the executor the provider yields at this moment, so tests can reach it directly.
        return redisCommandExecutor.get();
    }

}
