package com.taldezo.iam.admin.domain.model.user;

/**
 * Sets how much lock detail is shown, from none to all.
 */
public enum UserLockedVisibility {
    /**
     * Hide the lock details.
     */
    HIDE,
    /**
     * Show a restricted subset of the lock details.
     */
    RESTRICTED,
    /**
     * Show all lock details.
     */
    SHOW
}
