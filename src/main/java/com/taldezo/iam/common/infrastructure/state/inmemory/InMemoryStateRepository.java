/*
 * Keeps string values and owner-tagged locks in two JVM-wide Caffeine caches: one maps keys to
 * entries, the other maps lock keys to entries whose value is the owning lock id. Each mutating
 * operation that takes locks does so through tryLockReentrant, which treats a lock already held by
 * the current lock id as success, so nested calls such as put delegating to insert do not block on
 * themselves. reentrantLockAndFind extends this to the main key, any new additional keys and the
 * additional keys recorded on the existing entry, and callers release only the keys the result
 * reports as newly acquired. Methods ending in Unlock acquire nothing; they require the caller to
 * already own every relevant lock and release them all at the end.
 */
package com.taldezo.iam.common.infrastructure.state.inmemory;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.state.FindResult;
import com.taldezo.iam.common.domain.model.state.InsertAndUnlockAdditionalKeysResult;
import com.taldezo.iam.common.domain.model.state.InsertResult;
import com.taldezo.iam.common.domain.model.state.LockAndFindResult;
import com.taldezo.iam.common.domain.model.state.LockResult;
import com.taldezo.iam.common.domain.model.state.PutResult;
import com.taldezo.iam.common.domain.model.state.ReentrantLockResult;
import com.taldezo.iam.common.domain.model.state.RemoveAndUnlockResult;
import com.taldezo.iam.common.domain.model.state.RemoveResult;
import com.taldezo.iam.common.domain.model.state.StateLockId;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.model.state.UpdateAndUnlockResult;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.domain.service.state.StateRepositoryLockKey;
import com.taldezo.iam.common.infrastructure.state.shared.StateRepositoryRetryUtil;
import com.taldezo.iam.core.application.configuration.state.InMemoryStateRepositoryConfig;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A State Repository that stores all data and locks within static in-memory caches.
 */
@LogicForConfig(InMemoryStateRepositoryConfig.class)
public final class InMemoryStateRepository implements StateRepository {
    private static final ELogger LOG = ELoggerFactory.getLogger(InMemoryStateRepository.class);

    /**
     * Static, so it is shared by every instance in the JVM; each entry records its value, creation
     * instant, timeout and the additional lock keys that must be held together with this key, and
     * expiry is decided per entry by the expiry policy.
     */
    private static final Cache<StateRepositoryKey, InMemoryStateRepositoryEntry> CACHE = Caffeine.newBuilder()
            .expireAfter(new InMemoryStateRepositoryExpiryPolicy<>())
            .build();

    /**
     * Holds one entry per locked key, whose value is the owner's lock id; a key counts as locked
     * exactly while an entry is present here, so invalidating the entry releases the lock.
     */
    private static final Cache<StateRepositoryLockKey, InMemoryStateRepositoryEntry> LOCK_CACHE = Caffeine.newBuilder()
            .expireAfter(new InMemoryStateRepositoryExpiryPolicy<>())
            .build();

    /**
     * Resolved on every lock check rather than once at construction, so the owner identity is
     * whatever the provider returns at that moment.
     */
    private final Provider<StateLockId> stateLockId;
    /**
     * Used as the timeout of every lock entry built by lockEntry.
     */
    private final StateTimeout lockTimeout;

    @Inject
    public InMemoryStateRepository(Provider<InMemoryStateRepositoryConfig> config, Provider<StateLockId> stateLockId) {
        this.stateLockId = stateLockId;
        this.lockTimeout = getLockTimeout(config);
    }

    @Override
    public FindResult find(StateRepositoryKey key) {
        // The result's shouldRetry is true only when another owner holds a needed lock; a missing
        // entry is not a retryable outcome.
        InMemoryReentrantLockAndFindResult result = StateRepositoryRetryUtil.executeWithRetries(() -> reentrantLockAndFind(key));
        if (result.isLockedByAnotherOwner()) {
            return FindResult.locked();
        }
        if (!result.entryExists()) {
            return FindResult.notFound();
        }
        // Released only on the found path because reentrantLockAndFind already frees what it
        // acquired before returning notFound; locks the caller held before this call are not in
        // keysForWhichLocksWereAcquired and so stay held.
        releaseAcquiredLocks(result);
        return FindResult.found(result.value()
                .orElseThrow()
                .value());
    }

    @Override
    public InsertResult insert(StateRepositoryKey key, String value, StateTimeout timeout, StateRepositoryKey... additionalLockKeys) {
        ReentrantLockResult lockResult = StateRepositoryRetryUtil.executeWithRetries(() -> tryLockReentrant(keys(key, additionalLockKeys)));
        if (lockResult.isLockedByAnotherOwner()) {
            return InsertResult.locked();
        }
        // The existence check runs only after the main and additional keys are locked, so no other
        // lock-respecting owner can insert the same key between this check and the put.
        if (getExistingEntry(key).isPresent()) {
            releaseAcquiredLocks(lockResult);
            return InsertResult.alreadyExists();
        }
        // The additional keys are recorded on the entry so later lock-and-find, unlock, update and
        // remove calls also lock or check them.
        CACHE.put(key, newEntry(value, timeout, additionalLockKeys));
        releaseAcquiredLocks(lockResult);
        return InsertResult.inserted(value);
    }

    @Override
    public PutResult put(StateRepositoryKey key, String value, StateTimeout timeout) {
        // Only the main key is locked here; putExisting then also locks the entry's recorded
        // additional keys, and putNewKey reaches insert, whose lock attempt on this key succeeds
        // reentrantly.
        ReentrantLockResult lockResult = StateRepositoryRetryUtil.executeWithRetries(() -> tryLockReentrant(key));
        if (lockResult.isLockedByAnotherOwner()) {
            return PutResult.locked();
        }

        // Either branch runs while this method holds the main key, and the release below frees the
        // lock this call acquired once the write has finished.
        PutResult result = getExistingEntry(key).isPresent()
                ? putExisting(key, value, timeout)
                : putNewKey(key, value, timeout);

        releaseAcquiredLocks(lockResult);
        return result;
    }

    /**
     * Any insert outcome other than an insertion, alreadyExists included, is reported as locked,
     * since valueWasInserted is the only check.
     */
    private PutResult putNewKey(StateRepositoryKey key, String value, StateTimeout timeout) {
        // we need to lock && insert, to prevent potential race in between
        return insert(key, value, timeout).valueWasInserted()
                ? PutResult.put(value)
                : PutResult.locked();
    }

    private PutResult putExisting(StateRepositoryKey key, String value, StateTimeout timeout, StateRepositoryKey... newAdditionalLockKeys) {
        // Locks the existing entry's recorded additional keys as well, so another owner cannot
        // change them while the entry is being merged.
        InMemoryReentrantLockAndFindResult lockResult = StateRepositoryRetryUtil.executeWithRetries(() -> reentrantLockAndFind(key, newAdditionalLockKeys));
        if (lockResult.isLockedByAnotherOwner()) {
            return PutResult.locked();
        }
        // updateEntry keeps the original creation instant and unions the old and new additional
        // keys, so a put never drops a previously recorded additional lock key.
        InMemoryStateRepositoryEntry updatedEntry = updateEntry(lockResult.value(), value, timeout, newAdditionalLockKeys);
        CACHE.put(key, updatedEntry);
        releaseAcquiredLocks(lockResult);
        return PutResult.put(value);
    }


    @Override
    public RemoveResult remove(StateRepositoryKey key) {
        InMemoryReentrantLockAndFindResult result = StateRepositoryRetryUtil.executeWithRetries(() -> reentrantLockAndFind(key));
        if (result.isLockedByAnotherOwner()) {
            return RemoveResult.locked();
        }
        if (!result.entryExists()) {
            return RemoveResult.notFound();
        }

        // The entry is invalidated before the locks are released, so no other owner can lock the
        // key and still read the removed value.
        CACHE.invalidate(key);
        releaseAcquiredLocks(result);
        return RemoveResult.removed(result.value()
                .orElseThrow()
                .value());
    }

    @Override
    public void clear() {
        // Because both caches are static, this wipes entries and locks for every instance in the
        // JVM, including locks held by other owners.
        CACHE.invalidateAll();
        LOCK_CACHE.invalidateAll();
    }

    @Override
    public LockAndFindResult lockAndFind(StateRepositoryKey key) {
        // Unlike find, nothing is released on the found path: the main key and the entry's
        // additional keys stay locked by this owner until unlock, updateAndUnlock or
        // removeAndUnlock. On notFound the locks taken by this call have already been released.
        InMemoryReentrantLockAndFindResult result = StateRepositoryRetryUtil.executeWithRetries(() -> reentrantLockAndFind(key));
        if (result.isLockedByAnotherOwner()) {
            return LockAndFindResult.lockedBySomeoneElse();
        }
        if (!result.entryExists()) {
            return LockAndFindResult.notFound();
        }
        return LockAndFindResult.found(result.value()
                .orElseThrow()
                .value());
    }

    @Override
    public InsertAndUnlockAdditionalKeysResult insertAndUnlockAdditionalKeys(StateRepositoryKey key, String value, StateTimeout timeout, StateRepositoryKey... additionalLockKeys) {
        // Only the main key is locked here; the additional keys must already be held by this owner
        // from earlier lock calls.
        ReentrantLockResult mainKeyLockResult = StateRepositoryRetryUtil.executeWithRetries(() -> tryLockReentrant(key));
        if (mainKeyLockResult.isLockedByAnotherOwner()) {
            LOG.debug("Cannot lock key " + LogUtil.quote(key) + " because it is locked by another owner");
            return InsertAndUnlockAdditionalKeysResult.mainKeyLockedBySomeoneElseOrDidNotOwnAllAdditionalLocks();
        }
        // Set.of throws on duplicate or null additional keys, so each key may be passed only once.
        if(!areLockedByThisOwner(Set.of(additionalLockKeys))){
            LOG.debug("Cannot insert key " + LogUtil.quote(key) + " because not all additional locks are owned by this owner. Additional keys: " + Arrays.toString(additionalLockKeys));
            releaseAcquiredLocks(mainKeyLockResult);
            return InsertAndUnlockAdditionalKeysResult.mainKeyLockedBySomeoneElseOrDidNotOwnAllAdditionalLocks();
        }
        if (getExistingEntry(key).isPresent()) {
            releaseAcquiredLocks(mainKeyLockResult);
            LOG.debug("Cannot insert key " + LogUtil.quote(key) + " because the entry already exists");
            return InsertAndUnlockAdditionalKeysResult.alreadyExists();
        }
        CACHE.put(key, newEntry(value, timeout, additionalLockKeys));
        // Releases the main key and every additional key regardless of the acquisition result, so
        // a main-key lock held before this call is freed too.
        releaseLocks(key, Set.of(additionalLockKeys));
        return InsertAndUnlockAdditionalKeysResult.inserted(value);
    }

    @Override
    public UpdateAndUnlockResult updateAndUnlock(StateRepositoryKey key, String value, StateTimeout timeout, StateRepositoryKey... newAdditionalLockKeys) {
        // This method acquires nothing: it checks the main and new additional keys, then the
        // entry's recorded additional keys, so every lock released at the end is known to be
        // owned.
        if (!areLockedByThisOwner(keys(key, newAdditionalLockKeys))) {
            LOG.debug("Cannot not update and unlock key " + LogUtil.quote(key) + " because not all locks are owned. Additional lock keys: " + Arrays.toString(newAdditionalLockKeys));
            return UpdateAndUnlockResult.notAllLocksOwned();
        }
        Optional<InMemoryStateRepositoryEntry> existingEntry = getExistingEntry(key);
        if (existingEntry.isEmpty()) {
            LOG.debug("Cannot not update and unlock key " + LogUtil.quote(key) + " because there is no existing entry");
            return UpdateAndUnlockResult.notFound();
        }
        Set<StateRepositoryKey> existingAdditionalKeys = existingEntry.get().additionalLockKeys();
        if (!areLockedByThisOwner(existingAdditionalKeys)) {
            LOG.debug("Cannot update and unlock key " + LogUtil.quote(key) + " because not all existing locks are owned: " + existingAdditionalKeys);
            return UpdateAndUnlockResult.notAllLocksOwned();
        }

        InMemoryStateRepositoryEntry updatedEntry = updateEntry(existingEntry, value, timeout, newAdditionalLockKeys);
        CACHE.put(key, updatedEntry);

        // Releases the main key plus the union of old and new additional keys stored on the
        // updated entry.
        releaseLocks(key, updatedEntry.additionalLockKeys());
        return UpdateAndUnlockResult.updated(value);
    }

    @Override
    public RemoveAndUnlockResult removeAndUnlock(StateRepositoryKey key) {
        // Nothing is acquired here; when a lock check fails, every lock this owner already holds
        // stays held, including the main key on the additional-key failure below.
        if (!isLockedByThisOwner(key)) {
            return RemoveAndUnlockResult.doNotOwnAllLocks();
        }
        Optional<InMemoryStateRepositoryEntry> existingEntry = getExistingEntry(key);
        if (existingEntry.isEmpty()) {
            // With no entry there are no recorded additional keys, so releasing the main key alone
            // completes the unlock.
            releaseLock(key);
            return RemoveAndUnlockResult.notFound();
        }
        Set<StateRepositoryKey> additionalKeys = existingEntry.get().additionalLockKeys();
        if (!areLockedByThisOwner(additionalKeys)) {
            return RemoveAndUnlockResult.doNotOwnAllLocks();
        }
        CACHE.invalidate(key);
        releaseLocks(key, additionalKeys);
        return RemoveAndUnlockResult.removed(existingEntry.get().value());
    }

    @Override
    public void removeAndForceUnlock(StateRepositoryKey key) {
        // Ownership is not checked: the entry and the locks of the main key and its recorded
        // additional keys are invalidated directly, even when another owner holds them.
        Set<StateRepositoryKey> additionalKeys = getExistingEntry(key).map(InMemoryStateRepositoryEntry::additionalLockKeys)
                .orElseGet(Collections::emptySet);
        CACHE.invalidate(key);

        keys(key, additionalKeys)
                .stream()
                .map(this::lockKey)
                .forEach(LOCK_CACHE::invalidate);
    }

    @Override
    public LockResult lock(StateRepositoryKey key) {
        ReentrantLockResult reentrantResult = StateRepositoryRetryUtil.executeWithRetries(() -> tryLockReentrant(key));
        // A fresh acquisition and a lock this owner already held both count as acquired;
        // reentrancy is not counted, so after two lock calls with the same lock id a single unlock
        // frees the key.
        if (!reentrantResult.lockAcquired() && !reentrantResult.lockAlreadyOwned()) {
            return LockResult.alreadyLocked();
        }
        return LockResult.acquiredLock();
    }

    @Override
    public boolean unlock(StateRepositoryKey key) {
        // Returns false and releases nothing when this owner lacks the main lock or any recorded
        // additional lock; otherwise the main and additional locks are released together.
        if (!isLockedByThisOwner(key)) {
            return false;
        }
        Optional<InMemoryStateRepositoryEntry> existingEntry = getExistingEntry(key);
        if (existingEntry.isEmpty()) {
            releaseLock(key);
            return true;
        }
        Set<StateRepositoryKey> existingAdditionalKeys = existingEntry.get().additionalLockKeys();
        if (!areLockedByThisOwner(existingAdditionalKeys)) {
            return false;
        }

        releaseLocks(key, existingEntry.get().additionalLockKeys());
        return true;
    }

    @Override
    public List<StateRepositoryLockKey> retrieveAllLockKeys() {
        // Copies the lock keys currently present in the lock cache into a list, whoever owns them.
        return LOCK_CACHE.asMap().keySet().stream().toList();
    }

    @Override
    public Optional<String> findReadOnly(StateRepositoryKey key) {
        // Takes and checks no lock, so the value returned may be replaced at any moment by a lock
        // holder.
        return getExistingEntry(key).map(InMemoryStateRepositoryEntry::value);
    }

    private static InMemoryStateRepositoryEntry newEntry(String value, StateTimeout timeout, StateRepositoryKey... additionalLocksKeys) {
        // Set.of rejects duplicate or null additional keys with an exception, so callers must pass
        // distinct non-null keys.
        return new InMemoryStateRepositoryEntry(value, Instant.now(), timeout, Set.of(additionalLocksKeys));
    }

    /**
     * An empty Optional is accepted: the additional keys then reduce to the new ones and the
     * creation instant to now.
     */
    private static InMemoryStateRepositoryEntry updateEntry(Optional<InMemoryStateRepositoryEntry> existingEntry, String value, StateTimeout timeout, StateRepositoryKey... additionalLockKeys) {
        Set<StateRepositoryKey> combinedAdditionaLockKeys = combineAdditionalLockKeys(existingEntry.map(InMemoryStateRepositoryEntry::additionalLockKeys)
                .orElse(Collections.emptySet()), Set.of(additionalLockKeys));
        Instant creationInstant = existingEntry.map(InMemoryStateRepositoryEntry::creationInstant).orElseGet(Instant::now);
        return new InMemoryStateRepositoryEntry(value, creationInstant, timeout, combinedAdditionaLockKeys);
    }

    private static Set<StateRepositoryKey> combineAdditionalLockKeys(Set<StateRepositoryKey> existingPersistentAdditionalLockKeys, Set<StateRepositoryKey> additionalLockKeys) {
        // Copies into a mutable HashSet so neither input, possibly an immutable Set.of, is
        // modified; for example, existing {a, b} and new {b, c} give {a, b, c}.
        Set<StateRepositoryKey> combinedAdditionaLockKeys = new HashSet<>(existingPersistentAdditionalLockKeys);
        combinedAdditionaLockKeys.addAll(additionalLockKeys);
        return combinedAdditionaLockKeys;
    }

    /**
     * Locks in the order main key, new additional keys, then the entry's recorded additional keys;
     * a failure at any step releases the locks taken by earlier steps of this call, and
     * tryLockReentrant on a set already frees its own partial acquisitions.
     */
    private InMemoryReentrantLockAndFindResult reentrantLockAndFind(StateRepositoryKey key, StateRepositoryKey... newAdditionalKeys) {
        ReentrantLockResult mainKeyLockResult = StateRepositoryRetryUtil.executeWithRetries(() -> tryLockReentrant(key));
        if (mainKeyLockResult.isLockedByAnotherOwner()) {
            return InMemoryReentrantLockAndFindResult.lockedBySomeoneElse();
        }
        ReentrantLockResult newAdditionalKeysLockResult = StateRepositoryRetryUtil.executeWithRetries(() ->
                tryLockReentrant(Set.of(newAdditionalKeys)));
        if (newAdditionalKeysLockResult.isLockedByAnotherOwner()) {
            releaseAcquiredLocks(mainKeyLockResult);
            return InMemoryReentrantLockAndFindResult.lockedBySomeoneElse();
        }
        // The entry is read only after the main key is locked, so the recorded additional keys
        // locked below belong to the entry this call returns.
        Optional<InMemoryStateRepositoryEntry> existingEntry = getExistingEntry(key);
        if (existingEntry.isEmpty()) {
            releaseAcquiredLocks(mainKeyLockResult, newAdditionalKeysLockResult);
            return InMemoryReentrantLockAndFindResult.notFound();
        }
        Set<StateRepositoryKey> existingAdditionalKeys = existingEntry.get().additionalLockKeys();
        ReentrantLockResult existingAdditionalKeysLockResult = StateRepositoryRetryUtil.executeWithRetries(() ->
                tryLockReentrant(existingAdditionalKeys));
        if (existingAdditionalKeysLockResult.isLockedByAnotherOwner()) {
            releaseAcquiredLocks(mainKeyLockResult, newAdditionalKeysLockResult);
            return InMemoryReentrantLockAndFindResult.lockedBySomeoneElse();
        }

        // Merges the newly acquired keys of all three steps into one set; keys this owner already
        // held are absent, so the caller's later release leaves them locked.
        return InMemoryReentrantLockAndFindResult.acquiredLocks(existingEntry.get(),
                mainKeyLockResult,
                newAdditionalKeysLockResult,
                existingAdditionalKeysLockResult);
    }


    /**
     * Set.of throws if the additional keys contain duplicates or nulls before they are merged with
     * the main key.
     */
    private static Set<StateRepositoryKey> keys(StateRepositoryKey key, StateRepositoryKey... additionalKeys) {
        return keys(key, Set.of(additionalKeys));
    }

    /**
     * Collecting to a set lets the main key also appear among the additional keys without failing;
     * it simply collapses to one element.
     */
    private static Set<StateRepositoryKey> keys(StateRepositoryKey key, Collection<StateRepositoryKey> additionalKeys) {
        return Stream.concat(Stream.of(key), additionalKeys.stream())
                .collect(Collectors.toSet());
    }

    /**
     * All-or-nothing: releases the keys only when this owner holds every one of them; otherwise
     * releases none and returns false.
     */
    private boolean tryUnlock(Set<StateRepositoryKey> keys) {
        if (keys.stream().allMatch(this::isLockedByThisOwner)) {
            keys.forEach(this::releaseLock);
            return true;
        }
        return false;
    }

    /**
     * Releases the newly acquired keys of each result in turn.
     */
    private void releaseAcquiredLocks(ReentrantLockResult... lockResults) {
        Stream.of(lockResults).forEach(this::releaseAcquiredLocks);
    }

    /**
     * Releases only keys newly acquired by the operation that produced the result, so locks owned
     * before that operation stay in place.
     */
    private void releaseAcquiredLocks(ReentrantLockResult lockResult) {
        lockResult.keysForWhichLocksWereAcquired().forEach(this::releaseLock);

    }

    /**
     * Same rule as for ReentrantLockResult: only keys this lock-and-find call newly acquired are
     * released.
     */
    private void releaseAcquiredLocks(InMemoryReentrantLockAndFindResult lockResult) {
        lockResult.keysForWhichLocksWereAcquired().forEach(this::releaseLock);
    }

    private void releaseLocks(StateRepositoryKey key, Collection<StateRepositoryKey> additionalKeys) {
        Stream.concat(Stream.of(key), additionalKeys.stream())
                .forEach(this::releaseLock);
    }

    /**
     * Keys with no lock are skipped, so releasing an unlocked or expired key is a no-op; a lock
     * held by another owner is logged as an error and left in place.
     */
    private void releaseLock(StateRepositoryKey key) {
        if (!isLocked(key)) {
            return;
        }
        if (!isLockedByThisOwner(key)) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Attempted to release lock for key " + LogUtil.quote(key) + " owned by another owner.");
            return;
        }
        LOCK_CACHE.invalidate(lockKey(key));
    }

    /**
     * True for an empty collection, so an entry without additional keys always passes this check.
     */
    private boolean areLockedByThisOwner(Collection<StateRepositoryKey> keys) {
        return keys.stream()
                .allMatch(this::isLockedByThisOwner);
    }

    /**
     * Compares the stored owner id with the current lock id; false when no lock entry exists.
     */
    private boolean isLockedByThisOwner(StateRepositoryKey key) {
        return getExistingLock(key)
                .map(InMemoryStateRepositoryEntry::value)
                .filter(stateLockId.get().id()::equals)
                .isPresent();
    }

    /**
     * Locks keys one at a time and stops at the first key held by another owner, releasing the
     * keys this call acquired and returning that failure. Example: if iteration meets a (newly
     * locked), b (already owned) and c (foreign) in that order, a is released and the result names
     * c's owner. When every key was already owned, or the set is empty, the result is
     * alreadyOwnedLock.
     */
    private ReentrantLockResult tryLockReentrant(Set<StateRepositoryKey> keys) {
        Set<StateRepositoryKey> successfullyLockedKeys = new HashSet<>();
        for (StateRepositoryKey key : keys) {
            ReentrantLockResult lockResult = tryLockReentrant(key);
            if (lockResult.lockAcquired()) {
                successfullyLockedKeys.add(key);
            }
            if (lockResult.isLockedByAnotherOwner()) {
                tryUnlock(successfullyLockedKeys);
                return lockResult;
            }
        }
        return successfullyLockedKeys.isEmpty()
                ? ReentrantLockResult.alreadyOwnedLock()
                : ReentrantLockResult.acquiredLock(successfullyLockedKeys);
    }

    private ReentrantLockResult tryLockReentrant(StateRepositoryKey key) {
        // the caches are static, so locking on the class serializes lock checks across all instances in this JVM
        synchronized (InMemoryStateRepository.class) {
            Optional<InMemoryStateRepositoryEntry> existingLock = getExistingLock(key);
            if (existingLock.isPresent()) {
                String currentLockOwner = existingLock.get().value();
                // A lock already held by the current lock id is reported as owned and not written
                // again, so its existing entry, creation instant included, stays unchanged.
                if (currentLockOwner.equals(lockId())) {
                    return ReentrantLockResult.alreadyOwnedLock();
                }
                return ReentrantLockResult.lockedBySomeoneElse(currentLockOwner);
            }
            // The check above and this put run inside the same monitor, so two callers cannot both
            // find the key unlocked and both write a lock entry.
            LOCK_CACHE.put(lockKey(key), lockEntry());
            return ReentrantLockResult.acquiredLock(key);
        }
    }

    private InMemoryStateRepositoryEntry lockEntry() {
        // The value is the current lock id, which is what isLockedByThisOwner and the owner check
        // above compare against; lock entries carry no additional keys.
        return new InMemoryStateRepositoryEntry(lockId(), Instant.now(), lockTimeout, Set.of());
    }

    /**
     * ONLY TO BE USED FOR TESTING, NOT THREADSAFE
     */
    @VisibleForTesting
    public boolean isLocked(StateRepositoryKey key) {
        // Reports a lock held by any owner, not only the current one.
        return getExistingLockEntry(lockKey(key)).isPresent();
    }

    /**
     * ONLY TO BE USED FOR TESTING, NOT THREADSAFE
     */
    @VisibleForTesting
    public Optional<String> findValueForKey(StateRepositoryKey key) {
        return getExistingEntry(key).map(InMemoryStateRepositoryEntry::value);
    }
    /**
     * ONLY TO BE USED FOR TESTING, NOT THREADSAFE
     */
    @VisibleForTesting
    public Set<StateRepositoryKey> findAdditionalLockKeysForKey(StateRepositoryKey key) {
        return  getExistingEntry(key).map(InMemoryStateRepositoryEntry::additionalLockKeys).orElse(Set.of());
    }

    private Optional<InMemoryStateRepositoryEntry> getExistingLock(StateRepositoryKey key) {
        return getExistingLockEntry(lockKey(key));
    }

    private static Optional<InMemoryStateRepositoryEntry> getExistingEntry(StateRepositoryKey key) {
        return Optional.ofNullable(CACHE.getIfPresent(key));
    }

    private static Optional<InMemoryStateRepositoryEntry> getExistingLockEntry(StateRepositoryLockKey key) {
        return Optional.ofNullable(LOCK_CACHE.getIfPresent(key));
    }

    /**
     * Lock keys are built from the key's value alone, so two keys with equal values share one
     * lock.
     */
    private StateRepositoryLockKey lockKey(StateRepositoryKey key) {
        return new StateRepositoryLockKey(key.value());
    }

    private String lockId() {
        return stateLockId.get().id();
    }

    private static StateTimeout getLockTimeout(Provider<InMemoryStateRepositoryConfig> config) {
        // the lock lifetime is fixed; the configuration is not consulted
        return StateTimeout.timeoutWithLifetime(MAX_LOCK_LIFETIME);
    }
}
