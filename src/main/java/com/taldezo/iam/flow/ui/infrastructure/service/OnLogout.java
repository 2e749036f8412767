/*
 * Describes the UI's behaviour after logout as a type, a possibly null target URI and an optional
 * UI tenant ID.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

import java.util.Optional;

/**
 * Logic of an {@code OnLogoutConfig}: what the UI does after a logout.
 */
public interface OnLogout {

    /**
     * RedirectTarget reuses these values for its own type.
     */
    enum OnLogoutType {
        /**
         * Redirect to the target.
         */
        REDIRECT,
        /**
         * Show the logout confirmation page, continuing to the target if there is one.
         */
        SHOW_LOGOUT_CONFIRMATION
    }

    OnLogoutType getType();

    /**
     * @return the target URI; may be null when there is none
     */
    String getTarget();

    Optional<String> getUiTenantId();
}
