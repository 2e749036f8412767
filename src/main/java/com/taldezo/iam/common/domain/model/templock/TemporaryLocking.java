package com.taldezo.iam.common.domain.model.templock;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import lombok.Value;

import java.time.Instant;
import java.util.Optional;

/**
 * Checks whether a user is temporarily locked or not.
 */
public interface TemporaryLocking {

    /**
     * Empty means the user is not locked; otherwise holds the lock's expiry instant.
     */
    Optional<TemporaryLock> checkTemporaryLock(PersistentUser user);


    @Value
    class TemporaryLock {
        private final Instant expiry;
    }
}
