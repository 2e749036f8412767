package com.taldezo.iam.login.domain.model.templock;

/**
 * Constants related to temporary user locks.
 */
public final class TemporaryLockConstants {

    /**
     * Holds only static keys; the private constructor blocks instantiation.
     */
    private TemporaryLockConstants() {
        // avoid instance creation
    }

    /*
     * Key of the step result metadata entry holding the expiry of a temporary lock.
     */
    public static final String TEMPORARY_LOCK_EXPIRY_METADATA_KEY = "temporaryLockExpiry";

}
