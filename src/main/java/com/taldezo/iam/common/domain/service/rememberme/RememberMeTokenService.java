package com.taldezo.iam.common.domain.service.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * This service provides methods to handle Remember-Me tokens with respect to certain events, such
 * as password changes and locking of a user account.
 */
public interface RememberMeTokenService {

    /**
     * Handle potential deletion of Remember-Me tokens of a user after a password change, depending
     * on a configuration option.
     *
     * @param userId the ID of the user whose password has been changed
     */
    void handlePasswordChange(UserId userId);

    /**
     * Handle potential deletion of Remember-Me tokens of a user after an account has been set to
     * locked, depending on a configuration option.
     *
     * @param userId the ID of the user which was set to locked
     */
    void handleUserLocked(UserId userId);
}
