package com.taldezo.iam.common.infrastructure.state.inmemory;

import com.taldezo.iam.common.domain.model.state.ReentrantLockResult;
import com.taldezo.iam.common.domain.model.state.RetryableOperation;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents the result of a reentrant lock and find operation.
 * This record encapsulates the outcome of attempting to acquire locks for a main key and additional keys, along with the result of finding an entry associated with the main key.
 */
public record InMemoryReentrantLockAndFindResult(boolean entryExists,
                                                 boolean allLocksAlreadyOwnedOrAcquired,
                                                 Collection<StateRepositoryKey> keysForWhichLocksWereAcquired,
                                                 Optional<InMemoryStateRepositoryEntry> value) implements RetryableOperation {

    /**
     * Merges the keys newly locked by all results into one set, so a key reported twice is
     * released once. Keys that were already owned are left out and stay locked.
     */
    public static InMemoryReentrantLockAndFindResult acquiredLocks(InMemoryStateRepositoryEntry value, ReentrantLockResult... lockResults) {
        Collection<StateRepositoryKey> keysForWhichLocksWereAcquired = Stream.of(lockResults)
                .map(ReentrantLockResult::keysForWhichLocksWereAcquired)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        return new InMemoryReentrantLockAndFindResult(true, true, keysForWhichLocksWereAcquired, Optional.of(value));
    }

    /**
     * Not locked by another owner, so no retry happens. It carries no keys because the caller has
     * already released what it acquired.
     */
    public static InMemoryReentrantLockAndFindResult notFound() {
        return new InMemoryReentrantLockAndFindResult(false, true, Set.of(), Optional.empty());
    }

    /**
     * The entryExists value here is filler; callers check isLockedByAnotherOwner first.
     */
    public static InMemoryReentrantLockAndFindResult lockedBySomeoneElse() {
        return new InMemoryReentrantLockAndFindResult(true, false, Set.of(), Optional.empty());
    }

    public boolean isLockedByAnotherOwner() {
        return !allLocksAlreadyOwnedOrAcquired();
    }

    /**
     * Retry helpers repeat the operation only while another owner holds a lock.
     */
    @Override
    public boolean shouldRetry() {
        return isLockedByAnotherOwner();
    }
}
