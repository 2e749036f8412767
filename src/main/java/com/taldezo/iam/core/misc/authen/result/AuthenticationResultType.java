package com.taldezo.iam.core.misc.authen.result;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

/**
 * Generic type of authentication result.
 * 
 */
public class AuthenticationResultType implements Serializable {
    /**
     * The name is also what toString returns.
     */
    private final String name;
    private final boolean moreStepsRequired;
    private final boolean increaseFailedLoginsCounter;
    private final boolean suitableForSelfUnlocking;

    protected AuthenticationResultType(String name, boolean moreStepsRequired, boolean increaseFailedLoginsCounter, boolean isSuitableForSelfUnlocking) {
        // Invariant: a type may be unsuitable for self-unlocking only if it requires more steps.
        // Arguments (false, x, false) make Validate.isTrue throw IllegalArgumentException.
        Validate.isTrue(moreStepsRequired || isSuitableForSelfUnlocking, "Only validation results that require more steps may be unsuitable for selfUnlocking. "
                + "All other validation Results should be handled as usual.");
        this.name = name;
        this.moreStepsRequired = moreStepsRequired;
        this.increaseFailedLoginsCounter = increaseFailedLoginsCounter;
        this.suitableForSelfUnlocking = isSuitableForSelfUnlocking;
    }

    public boolean moreStepsRequired() {
        return moreStepsRequired;
    }

    public boolean increaseFailedLoginsCounter() {
        return increaseFailedLoginsCounter;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * a (more steps required) result type is suitable for a self unlocking if it ought to reset the failed login counter, if not locked
     */
    public boolean isSuitableForSelfUnlocking() {
        return suitableForSelfUnlocking;
    }
}
