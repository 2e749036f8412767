package com.taldezo.iam.common.api.domain.model.locking;

import java.time.Duration;

/**
 * Lets the lockout duration grow with how often the subject was locked before.
 */
public interface TemporaryLockingStrategy {

    /**
     * calculates the duration of lockout
     * @param past number of times this subject was locked
     *
     * @return duration for which subject shall be locked
     */
    Duration calculateLockoutDuration(int past);

}
