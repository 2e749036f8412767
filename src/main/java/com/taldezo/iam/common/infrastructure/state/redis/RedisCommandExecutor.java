/*
 * Runs the state repository's operations on Redis as Lua scripts, which Redis executes atomically.
 * Each script is loaded once, when the class initializes, from a classpath resource combined with
 * shared fragments. A public operation maps its key to a Redis key string (legacy or prefixed),
 * puts the legacy flag and the process-wide lock owner id in front of the script arguments, and
 * evaluates the script through a Redisson client taken from the injected provider. The reply is
 * parsed into a RedisCommandResult (log buffer, status code, optional values), the script's
 * buffered log lines are replayed here, and the code becomes a domain result. Values are encrypted
 * before they are sent and decrypted on the way back, and several operations are wrapped in
 * executeWithRetries.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import static com.taldezo.iam.common.infrastructure.state.shared.StateRepositoryRetryUtil.executeWithRetries;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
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
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.domain.service.state.StateRepositoryLockKey;
import com.taldezo.iam.common.domain.service.state.StateRepositoryOwnedLock;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisConnectionException;
import org.redisson.client.codec.StringCodec;

/**
  * This class executes Lua scripts on Redis. Each Lua script acts as a command that is
  * executed atomically by Redis and returns some response.
  * <p>
  * Implementation detail: the Lua scripts that are executed use fragments, in order to avoid duplicating code. The
  * fragments themselves are also somewhat hierarchical. See {@link #COMMON_FRAGMENTS} for the most general fragment.
*/
public final class RedisCommandExecutor {

    /**
     * One logger serves this class's own messages and the log lines replayed from the Lua scripts'
     * log buffers.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(RedisCommandExecutor.class);

    /**
     * The fragments form a chain: the check-lock fragments build on the common ones, and the
     * insert/update and acquire/release fragments build on the check-lock ones. Each fragment must
     * be declared above its users, because a static initializer cannot refer forward to a static
     * field by its simple name.
     */
    private static final String COMMON_FRAGMENTS = LuaScriptReader.readLuaScript("/redis/fragments/common_fragments.lua");
    private static final String CHECK_LOCK_FRAGMENTS = LuaScriptReader.readLuaScript(
            "/redis/fragments/check_lock_fragments.lua", COMMON_FRAGMENTS);
    private static final String INSERT_AND_UPDATE_FRAGMENTS = LuaScriptReader.readLuaScript(
            "/redis/fragments/insert_and_update_fragments.lua", CHECK_LOCK_FRAGMENTS);
    private static final String ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS = LuaScriptReader.readLuaScript(
            "/redis/fragments/acquire_and_release_locks_fragments.lua", CHECK_LOCK_FRAGMENTS);

    /**
     * Each script is read together with the most specific fragment set it needs. find_read_only
     * and the owner-level scripts use only the common fragments, find and remove use the
     * check-lock fragments, insert and put use the insert/update fragments, and the lock scripts
     * use the acquire/release fragments.
     */
    static final String SCRIPT_FIND =
            LuaScriptReader.readLuaScript("/redis/scripts/find.lua", CHECK_LOCK_FRAGMENTS);
    static final String SCRIPT_FIND_READ_ONLY =
            LuaScriptReader.readLuaScript("/redis/scripts/find_read_only.lua", COMMON_FRAGMENTS);
    static final String SCRIPT_INSERT =
            LuaScriptReader.readLuaScript("/redis/scripts/insert.lua", INSERT_AND_UPDATE_FRAGMENTS);
    static final String SCRIPT_PUT =
            LuaScriptReader.readLuaScript("/redis/scripts/put.lua", INSERT_AND_UPDATE_FRAGMENTS);
    static final String SCRIPT_REMOVE =
            LuaScriptReader.readLuaScript("/redis/scripts/remove.lua", CHECK_LOCK_FRAGMENTS);

    static final String SCRIPT_LOCK =
            LuaScriptReader.readLuaScript("/redis/scripts/lock.lua", ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS);
    static final String SCRIPT_UNLOCK_ALL_ASSOCIATED_KEYS = LuaScriptReader.readLuaScript(
            "/redis/scripts/unlock_all_associated_keys.lua", ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS);
    static final String SCRIPT_LOCK_AND_FIND = LuaScriptReader.readLuaScript(
            "/redis/scripts/lock_and_find.lua", ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS);
    static final String SCRIPT_INSERT_AND_UNLOCK_ADDITIONAL_KEYS = LuaScriptReader.readLuaScript(
            "/redis/scripts/insert_and_unlock_additional_keys.lua", ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS);
    static final String SCRIPT_UPDATE_AND_UNLOCK = LuaScriptReader.readLuaScript(
            "/redis/scripts/update_and_unlock.lua", ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS);
    static final String SCRIPT_REMOVE_AND_UNLOCK = LuaScriptReader.readLuaScript(
            "/redis/scripts/remove_and_unlock.lua", ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS);
    static final String SCRIPT_REMOVE_AND_FORCE_UNLOCK = LuaScriptReader.readLuaScript(
            "/redis/scripts/remove_and_force_unlock.lua", ACQUIRE_AND_RELEASE_LOCKS_FRAGMENTS);
    static final String SCRIPT_FIND_ALL_LOCK_KEYS =
            LuaScriptReader.readLuaScript("/redis/scripts/find_all_lock_keys.lua", COMMON_FRAGMENTS);

    /**
     * These owner-level scripts are evaluated with an empty Redis key list. They rely on the lock
     * owner id that toParametersWithDefaultArguments adds to every argument list.
     */
    static final String SCRIPT_KEEP_ALIVE_LOCKS =
            LuaScriptReader.readLuaScript("/redis/scripts/keep_alive_locks.lua", COMMON_FRAGMENTS);
    static final String SCRIPT_FIND_ALL_LOCKS_FOR_CURRENT_LOCK_OWNER = LuaScriptReader.readLuaScript(
            "/redis/scripts/find_all_locks_for_current_lock_owner.lua", COMMON_FRAGMENTS);
    static final String SCRIPT_TEST_INSERT_LOCK_OWNER_ENTRY =
            LuaScriptReader.readLuaScript("/redis/scripts/test_insert_lock_owner_entry.lua", COMMON_FRAGMENTS);

    /**
     * The provider is asked for a client on each script evaluation and in clear, instead of this
     * class holding one client instance.
     */
    private final Provider<RedissonClient> client;

    @Inject
    public RedisCommandExecutor(Provider<RedissonClient> client) {
        this.client = client;
    }

    /**
     * executeWithRetries wraps the whole of findInternal, so each attempt runs the script again
     * and repeats the decryption.
     */
    public FindResult find(StateRepositoryKey key, String lockId, StateEncryption encryption,
                           RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        return executeWithRetries(() -> findInternal(key, lockId, encryption, settings, legacyKeyHelper));
    }

    private FindResult findInternal(StateRepositoryKey key, String lockId, StateEncryption encryption,
                                    RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        // The find script gets the mapped key as its only Redis key, and the lock id after the two
        // default arguments.
        var result = tryRedisCommand(() -> executeScript(SCRIPT_FIND, key, settings, legacyKeyHelper, lockId), key, "find");

        // If the code is OK but the value cannot be decrypted, the key is removed and the result
        // is notFound, the same as a missing entry. LOCKED_BY_OTHER becomes a locked result. Any
        // other code fails with FailureException.
        return switch (result.getCode()) {
            case OK -> tryDecryptOrRemove(key, lockId, result.getFirstValue().orElseThrow(), encryption, settings, legacyKeyHelper)
                    .map(FindResult::found)
                    .orElseGet(FindResult::notFound);
            case NOT_FOUND -> FindResult.notFound();
            case LOCKED_BY_OTHER -> FindResult.locked();
            default -> throw new FailureException("Unexpected return code: " + result.getCode());
        };
    }

    /**
     * This runs once, outside executeWithRetries. The read-only script receives no lock id, but
     * the lock id is still needed because an undecryptable value triggers remove, which uses it.
     */
    public Optional<String> findReadOnly(StateRepositoryKey key, String lockId, StateEncryption encryption,
                                         RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        var result = tryRedisCommand(() -> executeScript(SCRIPT_FIND_READ_ONLY, key, settings, legacyKeyHelper), key, "findReadOnly");

        return switch (result.getCode()) {
            case OK -> tryDecryptOrRemove(key, lockId, result.getFirstValue().orElseThrow(), encryption, settings, legacyKeyHelper);
            case NOT_FOUND -> Optional.empty();
            default -> throw new FailureException("Unexpected return code: " + result.getCode());
        };
    }

    public InsertResult insert(StateRepositoryKey key, String value, StateTimeout timeout, String lockId,
                               StateEncryption encryption, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper,
                               StateRepositoryKey... additionalLockKeys) {
        return executeWithRetries(() ->
                insertInternal(key, value, timeout, lockId, encryption, settings, legacyKeyHelper, additionalLockKeys));
    }

    private InsertResult insertInternal(StateRepositoryKey key, String value, StateTimeout timeout, String lockId,
                                        StateEncryption encryption, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper,
                                        StateRepositoryKey... additionalLockKeys) {
        // A missing lifetime or idle timeout is sent as -1 milliseconds. For example, a 30 second
        // lifetime becomes 30000, and an absent idle timeout becomes -1.
        var lifetime = timeout.lifetime().map(Duration::toMillis).orElse(-1L);
        var idleTimeout = timeout.idleTimeout().map(Duration::toMillis).orElse(-1L);

        // The value is encrypted inside the supplier, so each retry encrypts it again. The
        // additional lock keys are mapped with the same legacy-or-prefix rule as the main key and
        // sent as one JSON array argument, after the lock id and the two timeouts.
        var result = tryRedisCommand(() -> executeScript(SCRIPT_INSERT, key, settings, legacyKeyHelper,
                encryption.encrypt(value), lockId, lifetime, idleTimeout, JsonCoding.toJson(
                        toStringValueArray(settings, legacyKeyHelper, additionalLockKeys)
        )), key, "insert");

        return switch (result.getCode()) {
            // The script returns the value it stored. If even this freshly encrypted value cannot
            // be decrypted, the key is removed and FailureException is thrown instead of reporting
            // an insert.
            case OK -> tryDecryptOrRemove(key, lockId, result.getFirstValue().orElseThrow(), encryption, settings, legacyKeyHelper)
                    .map(InsertResult::inserted).orElseThrow(() -> new FailureException("Unable to decrypt inserted value"));
            case ALREADY_EXISTS -> InsertResult.alreadyExists();
            case LOCKED_BY_OTHER -> InsertResult.locked();
            default -> throw new FailureException("Unexpected return code: " + result.getCode());
        };
    }

    public PutResult put(StateRepositoryKey key, String value, StateTimeout timeout, String lockId,
                         StateEncryption encryption, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        return executeWithRetries(() ->
                putInternal(key, value, timeout, lockId, encryption, settings, legacyKeyHelper));
    }

    private PutResult putInternal(StateRepositoryKey key, String value, StateTimeout timeout, String lockId,
                                  StateEncryption encryption, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        var lifetime = timeout.lifetime().map(Duration::toMillis).orElse(-1L);
        var idleTimeout = timeout.idleTimeout().map(Duration::toMillis).orElse(-1L);

        // Unlike insert, put sends no additional lock keys and has no ALREADY_EXISTS outcome, so
        // only OK and LOCKED_BY_OTHER are accepted.
        var result = tryRedisCommand(() -> executeScript(SCRIPT_PUT, key, settings, legacyKeyHelper,
                encryption.encrypt(value), lockId, lifetime, idleTimeout), key, "put");

        return switch (result.getCode()) {
            case OK -> tryDecryptOrRemove(key, lockId, result.getFirstValue().orElseThrow(), encryption, settings, legacyKeyHelper)
                    .map(PutResult::put).orElseThrow(() -> new FailureException("Unable to decrypt put value"));
            case LOCKED_BY_OTHER -> PutResult.locked();
            default -> throw new FailureException("Unexpected return code: " + result.getCode());
        };
    }

    public RemoveResult remove(StateRepositoryKey key, String lockId, StateEncryption encryption,
                               RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        return executeWithRetries(() ->
                removeInternal(key, lockId, encryption, settings, legacyKeyHelper));
    }

    private RemoveResult removeInternal(StateRepositoryKey key, String lockId, StateEncryption encryption,
                                        RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        var result = tryRedisCommand(() -> executeScript(SCRIPT_REMOVE, key, settings, legacyKeyHelper, lockId), key, "remove");

        return switch (result.getCode()) {
            // The script returns the value it has already deleted. An undecryptable value is
            // therefore reported as notFound, with no second removal.
            case OK -> tryDecrypt(result.getFirstValue().orElseThrow(), encryption).map(RemoveResult::removed)
                    .orElseGet(RemoveResult::notFound);
            case NOT_FOUND -> RemoveResult.notFound();
            case LOCKED_BY_OTHER -> RemoveResult.locked();
            default -> throw new FailureException("Unexpected return code: " + result.getCode());
        };
    }

    public LockAndFindResult lockAndFind(StateRepositoryKey key, String lockId, StateEncryption encryption,
                                         RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        return executeWithRetries(() -> lockAndFindInternal(key, lockId, encryption, settings, legacyKeyHelper));
    }

    private LockAndFindResult lockAndFindInternal(StateRepositoryKey key, String lockId, StateEncryption encryption,
                                                  RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        // The lock is requested for RedisStateRepository.DEFAULT_LOCK_LIFETIME, converted to
        // milliseconds and passed after the lock id.
        var result = tryRedisCommand(() -> executeScript(SCRIPT_LOCK_AND_FIND, key, settings, legacyKeyHelper,
                lockId, RedisStateRepository.DEFAULT_LOCK_LIFETIME.toMillis()), key, "lockAndFind");

        return switch (result.getCode()) {
            // Both OK with an undecryptable value and NOT_FOUND give notFound. The former also
            // removes the key first through tryDecryptOrRemove.
            case OK -> tryDecryptOrRemove(key, lockId, result.getFirstValue().orElseThrow(), encryption, settings, legacyKeyHelper)
                    .map(LockAndFindResult::found).orElseGet(LockAndFindResult::notFound);
            case NOT_FOUND -> LockAndFindResult.notFound();
            case LOCKED_BY_OTHER -> LockAndFindResult.lockedBySomeoneElse();
            default -> throw new FailureException("Unexpected return code: " + result.getCode());
        };
    }

    public InsertAndUnlockAdditionalKeysResult insertAndUnlockAdditionalKeys(StateRepositoryKey key, String value,
                                                                             StateTimeout timeout, String lockId, StateEncryption encryption,
                                                                             RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper,
                                                                             StateRepositoryKey... additionalLockKeys) {
        return executeWithRetries(() ->
                insertAndUnlockAdditionalKeysInternal(key, value, timeout, lockId, encryption, settings, legacyKeyHelper, additionalLockKeys));
    }

    private InsertAndUnlockAdditionalKeysResult insertAndUnlockAdditionalKeysInternal(
            StateRepositoryKey key, String value, StateTimeout timeout, String lockId, StateEncryption encryption,
            RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper,
            StateRepositoryKey... additionalLockKeys) {
        var lifetime = timeout.lifetime().map(Duration::toMillis).orElse(-1L);
        var idleTimeout = timeout.idleTimeout().map(Duration::toMillis).orElse(-1L);

        var result = tryRedisCommand(() -> executeScript(SCRIPT_INSERT_AND_UNLOCK_ADDITIONAL_KEYS, key, settings, legacyKeyHelper,
                encryption.encrypt(value), lockId, lifetime, idleTimeout,
                JsonCoding.toJson(toStringValueArray(settings, legacyKeyHelper, additionalLockKeys))), key, "insertAndUnlockAdditionalKeys");

        // This switch expression has no default because it names all five codes. Adding a constant
        // to RedisCommandResultCode stops this from compiling until the new constant is handled
        // here. LOCKED_BY_OTHER and LOCK_NOT_OWNED both map to the one combined result.
        return switch (result.getCode()) {
            case OK -> tryDecryptOrRemove(key, lockId, result.getFirstValue().orElseThrow(), encryption, settings, legacyKeyHelper)
                    .map(InsertAndUnlockAdditionalKeysResult::inserted).orElseThrow(() -> new FailureException("Unable to decrypt inserted value"));
            case NOT_FOUND -> throw new FailureException("Unexpected return code: " + result.getCode());
            case ALREADY_EXISTS -> InsertAndUnlockAdditionalKeysResult.alreadyExists();
            case LOCKED_BY_OTHER, LOCK_NOT_OWNED -> InsertAndUnlockAdditionalKeysResult.mainKeyLockedBySomeoneElseOrDidNotOwnAllAdditionalLocks();
        };
    }

    /**
     * Runs once, not through executeWithRetries. newAdditionalKeys go to the script as a JSON
     * array of mapped key strings, in the same argument position that insert uses.
     */
    public UpdateAndUnlockResult updateAndUnlock(StateRepositoryKey key, String value, StateTimeout timeout, String lockId,
                                                 StateEncryption encryption, RedisStateRepositorySettings settings,
                                                 RedisLegacyKeyHelper legacyKeyHelper, StateRepositoryKey... newAdditionalKeys) {
        var lifetime = timeout.lifetime().map(Duration::toMillis).orElse(-1L);
        var idleTimeout = timeout.idleTimeout().map(Duration::toMillis).orElse(-1L);

        var result = tryRedisCommand(() -> executeScript(SCRIPT_UPDATE_AND_UNLOCK, key, settings, legacyKeyHelper, encryption.encrypt(value),
                lockId, lifetime, idleTimeout, JsonCoding.toJson(toStringValueArray(settings, legacyKeyHelper, newAdditionalKeys))),
                key, "updateAndUnlock");

        return switch (result.getCode()) {
            case OK -> tryDecryptOrRemove(key, lockId, result.getFirstValue().orElseThrow(), encryption, settings, legacyKeyHelper)
                    .map(UpdateAndUnlockResult::updated).orElseThrow(() -> new FailureException("Unable to decrypt updated value"));
            // NOT_FOUND here is a normal result. ALREADY_EXISTS is treated as a reply the update
            // script must not give.
            case NOT_FOUND -> UpdateAndUnlockResult.notFound();
            case ALREADY_EXISTS -> throw new FailureException("Unexpected return code: " + result.getCode());
            case LOCKED_BY_OTHER, LOCK_NOT_OWNED -> UpdateAndUnlockResult.notAllLocksOwned();
        };
    }

    /**
     * Maps keys in their given order. For prefix "p:" and non-legacy keys "a" and "b", the result
     * is ["p:a", "p:b"]. An empty varargs array gives an empty array.
     */
    private String[] toStringValueArray(RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper, StateRepositoryKey[] newAdditionalKeys) {
        return Arrays.stream(newAdditionalKeys)
                .map(key -> transformKeyToString(key, settings, legacyKeyHelper))
                .toArray(String[]::new);
    }

    /**
     * Runs once, outside executeWithRetries. As in updateAndUnlock, the switch lists every code
     * instead of using a default.
     */
    public RemoveAndUnlockResult removeAndUnlock(StateRepositoryKey key, String lockId, StateEncryption encryption,
                                                 RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        var result = tryRedisCommand(() -> executeScript(SCRIPT_REMOVE_AND_UNLOCK, key, settings, legacyKeyHelper, lockId), key, "removeAndUnlock");

        return switch (result.getCode()) {
            // As with remove, the value comes back already deleted, so a decryption failure only
            // changes the result to notFound.
            case OK -> tryDecrypt(result.getFirstValue().orElseThrow(), encryption).map(RemoveAndUnlockResult::removed).orElseGet(RemoveAndUnlockResult::notFound);
            case NOT_FOUND -> RemoveAndUnlockResult.notFound();
            case ALREADY_EXISTS -> throw new FailureException("Unexpected return code: " + result.getCode());
            case LOCKED_BY_OTHER, LOCK_NOT_OWNED -> RemoveAndUnlockResult.doNotOwnAllLocks();
        };
    }

    /**
     * The reply code is ignored. The call throws only on a connection failure or a reply that
     * RedisCommandResult cannot parse.
     */
    public void removeAndForceUnlock(StateRepositoryKey key, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        tryRedisCommand(() -> executeScript(SCRIPT_REMOVE_AND_FORCE_UNLOCK, key, settings, legacyKeyHelper), key, "removeAndForceUnlock");
    }

    public LockResult lock(StateRepositoryKey key, String lockId, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        return executeWithRetries(() -> lockInternal(key, lockId, settings, legacyKeyHelper));
    }

    /**
     * Runs the lock script with the default lock lifetime in milliseconds after the lock id.
     */
    private LockResult lockInternal(StateRepositoryKey key, String lockId, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        var result = tryRedisCommand(() -> executeScript(SCRIPT_LOCK, key, settings, legacyKeyHelper,
                lockId, RedisStateRepository.DEFAULT_LOCK_LIFETIME.toMillis()), key, "lock");

        // Only LOCKED_BY_OTHER counts as a failure to lock. Every other parsed code, including
        // NOT_FOUND, is reported as an acquired lock.
        if (result.getCode().equals(RedisCommandResultCode.LOCKED_BY_OTHER)) {
            return LockResult.alreadyLocked();
        }

        return LockResult.acquiredLock();
    }

    /**
     * Returns true only for OK. Any other parsed code gives false instead of an exception.
     */
    public boolean unlock(StateRepositoryKey key, String lockId, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        var result = tryRedisCommand(() -> executeScript(SCRIPT_UNLOCK_ALL_ASSOCIATED_KEYS, key, settings, legacyKeyHelper, lockId), key, "unlockAllAssociatedKeys");

        return result.getCode().equals(RedisCommandResultCode.OK);
    }

    public List<StateRepositoryLockKey> retrieveAllLockKeys(RedisStateRepositorySettings settings) {
        // No Redis key is passed. The legacy flag comes straight from the key settings, and each
        // returned string becomes one StateRepositoryLockKey.
        var result = tryRedisCommand(() -> executeScript(SCRIPT_FIND_ALL_LOCK_KEYS, settings.keySettings().legacyKeyFormat()),
                "Failed to retrieve all lock keys because the connection to Redis failed.");

        return result.getValues().stream().map(StateRepositoryLockKey::new).toList();
    }

    /**
     * FLUSHALL deletes every key in every database of the Redis server, not only keys written
     * through this class. Only connection errors are translated into FailureException.
     */
    public void clear() {
        try {
            client.get().getKeys().flushall();
        } catch (RedisConnectionException e) {
            throw new FailureException("Failed to clear Redis because the connection to Redis failed.", e);
        }
    }

    /**
     * The script gets no key and a legacy flag of false. It works from the lock owner id, which is
     * also named in the failure message.
     */
    public void keepAliveLocks() {
        tryRedisCommand(() -> executeScript(SCRIPT_KEEP_ALIVE_LOCKS, false),
                "Failed to extend lock lifetimes for lock owner %s".formatted(LockOwnerId.getInstance().value()));
    }

    public void insertTestLockOwnerEntry(StateRepositoryOwnedLock lockEntry) {
        // After the two default arguments come the lock key value and the lock creation time as
        // epoch milliseconds.
        tryRedisCommand(() -> executeScript(SCRIPT_TEST_INSERT_LOCK_OWNER_ENTRY, false,
                lockEntry.lockKey().value(), lockEntry.lockCreationTimestamp().toEpochMilli()), "Failed to add test lock owner entry.");
    }

    public List<StateRepositoryOwnedLock> retrieveRegisteredLocksForCurrentLockOwner() {
        var result = tryRedisCommand(() -> executeScript(SCRIPT_FIND_ALL_LOCKS_FOR_CURRENT_LOCK_OWNER, false),
                "Failed to retrieve all currently owned locks.");

        // Each value is a JSON object. lock_key must decode as a String and
        // creation_time_milliseconds as a Long, or the casts throw ClassCastException.
        return result.getValues().stream()
                .map(JsonCoding::<Map<String, Object>>fromJson)
                .map(lock -> new StateRepositoryOwnedLock(new StateRepositoryLockKey((String) lock.get("lock_key")),
                        Instant.ofEpochMilli((Long) lock.get("creation_time_milliseconds"))))
                .toList();
    }

    /**
     * On a decryption failure this calls the retried remove with the same lock id and ignores its
     * result, so the caller receives empty whether or not the removal succeeded.
     */
    private Optional<String> tryDecryptOrRemove(StateRepositoryKey key, String lockId, String response, StateEncryption encryption,
                                                RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        return tryDecrypt(response, encryption).or(() -> {
            LOG.debug("Could not decrypt value from Redis. Removing key...");
            remove(key, lockId, encryption, settings, legacyKeyHelper);
            return Optional.empty();
        });
    }

    /**
     * An empty Optional from StateEncryption means the value could not be decrypted. Exceptions
     * thrown by decrypt are not caught here.
     */
    private Optional<String> tryDecrypt(String response, StateEncryption encryption) {
        return encryption.decrypt(response);
    }

    private RedisCommandResult tryRedisCommand(Supplier<List<?>> command, StateRepositoryKey key, String commandName) {
        // Builds the error message from the operation name and the key's string form, for example
        // "Failed to find key "<key>" because the connection to Redis failed."
        return tryRedisCommand(command, String.format("Failed to %s key \"%s\" because the connection to Redis failed.", commandName, key));
    }

    private static RedisCommandResult tryRedisCommand(Supplier<List<?>> command, String errorMessage) {
        try {
            // The reply is parsed before anything is logged. If the code is unknown or the reply
            // is malformed, FailureException propagates and the script's buffered log lines are
            // not emitted.
            var result = new RedisCommandResult(command.get());

            if (result.getCode() != RedisCommandResultCode.OK) {
                LOG.debug(String.format("Redis returned with result code %s", result.getCode().name()));
            }

            // Script log lines are replayed grouped by level: all debug lines first, then info,
            // warn and error.
            result.getLogBuffer().forEach(RedisCommandExecutor.RedisLogMessage::log);

            return result;
        } catch (RedisConnectionException e) {
            LOG.fatal(LogTypes.REDIS_ACCESS, e.getMessage());
            throw new FailureException(errorMessage, e);
        }
    }

    private List<?> executeScript(String luaScript, StateRepositoryKey key, RedisStateRepositorySettings settings,
                                  RedisLegacyKeyHelper legacyKeyHelper, Object... parameters) {
        // Passes exactly one Redis key. The legacy flag is worked out from the same key and
        // settings, so the key string and the flag always match.
        return script().<List<?>>eval(RScript.Mode.READ_WRITE, luaScript,
                RScript.ReturnType.VALUE, List.of(transformKeyToString(key, settings, legacyKeyHelper)),
                toParametersWithDefaultArguments(mustUseLegacyFormat(key, settings, legacyKeyHelper), parameters));
    }

    private List<?> executeScript(String luaScript, boolean legacyKeyFormat, Object... parameters) {
        // Used when there is no state key: the key list is empty and the caller supplies the
        // legacy flag directly.
        return script().<List<?>>eval(RScript.Mode.READ_WRITE, luaScript,
                RScript.ReturnType.VALUE, Collections.emptyList(), toParametersWithDefaultArguments(legacyKeyFormat, parameters));
    }

    /**
     * Every script sees the same argument layout: the legacy key flag first, the lock owner id
     * second, then the caller's parameters in order. For example, lock id L and lifetime 30000
     * become [flag, ownerId, L, 30000].
     */
    private Object[] toParametersWithDefaultArguments(boolean legacyKeyFormat, Object... parameters) {
        var params = new ArrayList<>();
        params.add(legacyKeyFormat);
        params.add(LockOwnerId.getInstance().value());
        params.addAll(Arrays.asList(parameters));
        return params.toArray();
    }

    private String transformKeyToString(StateRepositoryKey key, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        // The legacy format applies only when the settings enable it and the helper selects this
        // key. Otherwise the configured prefix is prepended, so prefix "s:" and key value "abc"
        // give "s:abc".
        if (mustUseLegacyFormat(key, settings, legacyKeyHelper)) {
            return legacyKeyHelper.toLegacyKey(key);
        }

        return settings.keySettings().getPrefix() + key.value();
    }

    private boolean mustUseLegacyFormat(StateRepositoryKey key, RedisStateRepositorySettings settings, RedisLegacyKeyHelper legacyKeyHelper) {
        // Both the global legacy setting and the helper's per-key decision must be true; if either
        // is false, the prefixed form is used.
        return settings.keySettings().legacyKeyFormat() && legacyKeyHelper.mustTransformToLegacyKey(key);
    }

    private RScript script() {
        // StringCodec makes Redisson encode the arguments and decode the reply as strings, which
        // is why the parsers below cast to String.
        return client.get().getScript(StringCodec.INSTANCE);
    }

    /**
     * Represents a result that is returned by the Lua embedded script on Redis.
     */
    @EqualsAndHashCode
    @ToString
    @Getter
    static final class RedisCommandResult {

        /**
         * All three fields are set once in the constructor from the raw reply. Lombok generates
         * their getters together with equals, hashCode and toString.
         */
        private final List<RedisLogMessage> logBuffer;
        private final RedisCommandResultCode code;
        private final List<String> values;

        /**
         * Expected reply layout: element 0 is the log buffer, element 1 is the code string, and
         * element 2 holds optional values. For example, [[[],["started"],[],[]], "ok", "cipher"]
         * gives one INFO message, the code OK and the values ["cipher"].
         */
        RedisCommandResult(List<?> response) {
            FailureException.checkTrue(response != null, "redis lua script must return a response");

            this.logBuffer = parseLogBuffer(response);
            this.code = parseCode(response);
            this.values = parseValues(response);
        }

        /**
         * Returns empty when no values came back or when the first value is null. Callers on the
         * OK path use orElseThrow and so expect a value.
         */
        Optional<String> getFirstValue() {
            var values = getValues();

            if (values.isEmpty()) {
                return Optional.empty();
            }

            return Optional.ofNullable(values.getFirst());
        }

        // The log buffer holds the debug, info, warn and error messages, in this order.
        @SuppressWarnings("unchecked")
        private static List<RedisLogMessage> parseLogBuffer(List<?> response) {
            FailureException.checkTrue(!response.isEmpty(),
                    "redis lua script must return table with log buffer at index 1");

            // Element 0 must be a list of exactly four string collections. A different element
            // type fails with ClassCastException, not with the checkTrue message.
            var logBuffer = (List<Collection<String>>) response.getFirst();
            FailureException.checkTrue(logBuffer.size() == 4,
                    "redis lua script must return log buffer table with size 4");

            Stream<RedisLogMessage> debugStream = logBuffer.get(0).stream().map(log -> new RedisLogMessage(RedisLogMessage.RedisLogLevel.DEBUG, log));
            Stream<RedisLogMessage> infoStream = logBuffer.get(1).stream().map(log -> new RedisLogMessage(RedisLogMessage.RedisLogLevel.INFO, log));
            Stream<RedisLogMessage> warnStream = logBuffer.get(2).stream().map(log -> new RedisLogMessage(RedisLogMessage.RedisLogLevel.WARN, log));
            Stream<RedisLogMessage> errorStream = logBuffer.get(3).stream().map(log -> new RedisLogMessage(RedisLogMessage.RedisLogLevel.ERROR, log));

            // Messages are ordered by level, not by when they were emitted, so the relative order
            // of lines at different levels is lost.
            return Stream.of(debugStream, infoStream, warnStream, errorStream).flatMap(s -> s).toList();
        }

        private static RedisCommandResultCode parseCode(List<?> response) {
            FailureException.checkTrue(response.size() > 1,
                    "redis lua script must return table with response code at index 2");

            // Element 1 must be a String. Its text is mapped through RedisCommandResultCode.of,
            // which rejects unknown codes.
            return RedisCommandResultCode.of((String) response.get(1));
        }

        // The optional values are either a single string or a list of strings.
        @SuppressWarnings("unchecked")
        private static List<String> parseValues(List<?> response) {
            // A missing element 2 and a null element 2 both mean the script returned no values.
            boolean valuesReturned = response.size() >= 3 && response.get(2) != null;

            if (!valuesReturned) {
                return Collections.emptyList();
            }

            var values = response.get(2);
            // A list reply is cast to String element by element, and a non-string element throws
            // ClassCastException. A scalar reply is wrapped into a one-element list.
            if (List.class.isAssignableFrom(values.getClass())) {
                return ((List<Object>) values).stream().map(String.class::cast).toList();
            }

            return List.of((String) values);
        }
    }

    enum RedisCommandResultCode {

        OK,
        NOT_FOUND,
        ALREADY_EXISTS,
        LOCK_NOT_OWNED,
        LOCKED_BY_OTHER;

        /**
         * Maps the scripts' lowercase code strings to constants. An unknown code is quoted through
         * LogUtil.logSafeQuote before it goes into the exception message.
         */
        static public RedisCommandResultCode of(String code) {
            return switch (code) {
                case "ok" -> OK;
                case "not_found" -> NOT_FOUND;
                case "already_exists" -> ALREADY_EXISTS;
                case "lock_not_owned" -> LOCK_NOT_OWNED;
                case "locked_by_other" -> LOCKED_BY_OTHER;
                default -> throw new FailureException("Unknown Redis command result code: " + LogUtil.logSafeQuote(code));
            };
        }
    }

    /**
     * One line from a script's log buffer, tagged with the level that its position in the buffer
     * implies.
     */
    record RedisLogMessage(RedisLogMessage.RedisLogLevel logLevel, String message) {

        enum RedisLogLevel {
            DEBUG,
            INFO,
            WARN,
            ERROR
        }

        /**
         * Info, warn and error lines go out with the generic log type, while debug lines carry no
         * type argument. The default branch rejects any level not listed here.
         */
        private void log() {
            switch (logLevel) {
                case DEBUG -> LOG.debug(message);
                case INFO -> LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, message);
                case WARN -> LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, message);
                case ERROR -> LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, message);
                default -> throw new FailureException("Unknown log level from redis script: " + LogUtil.logSafeQuote(logLevel));
            }
        }
    }
}
