package com.taldezo.iam.common.api.domain.model.locking;

import java.time.Duration;

/**
 * Lets the lockout duration grow with how often the subject failed before.
 */
public interface TemporaryLockingStrategy {

    /**
     * calculates the duration of lockout
     * @param failedAttemptCount number of failed attempts of this subject
     *
     * @return duration for which subject shall be locked
     */
    Duration calculateLockoutDuration(int failedAttemptCount);

}
