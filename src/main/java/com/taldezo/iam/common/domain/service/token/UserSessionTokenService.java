package com.taldezo.iam.common.domain.service.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * A facade for the token services.
 * This bundles several token services.
 */
public interface UserSessionTokenService {

    /**
     * Inform all token services that the current user has logged out and the user's tokens should no longer be valid.
     *
     * @param userId the user which has logged out
     */
    void handleLogout(UserId userId);

    /**
     * Inform all token services that the current user's password has changed and the user's tokens should no longer be
     * valid.
     *
     * @param userId the user whose password has changed
     */
    void handlePasswordChange(UserId userId);

    /**
     * Inform all token services that the current user has now been locked and the user's tokens should no longer be
     * valid.
     *
     * @param userId the user who has been locked
     */
    void handleUserLocked(UserId userId);

}
