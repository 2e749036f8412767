package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Allows to clean up tokens when some events occur, e.g. password change.
 */
public interface TokenCleanup {

    /**
     * Cleans up tokens of a user when its password changed.
     *
     * @param userId
     *            user id
     */
    void handlePasswordChange(UserId userId);
}
