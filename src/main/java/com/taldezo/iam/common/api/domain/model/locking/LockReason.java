package com.taldezo.iam.common.api.domain.model.locking;

/**
 * Display text comes from the resource key, resolved per locale, not from this object.
 */
public interface LockReason {

    /**
     * @return resource key, used to provide a locale specific name for the lock reason
     */
    String getResourceKey();

    /**
     * @return <code>true</code> if the lock may be removed using a self lock removal mechanism, <code>false</code> otherwise
     */
    boolean isSelfUnlockSupported();

}
