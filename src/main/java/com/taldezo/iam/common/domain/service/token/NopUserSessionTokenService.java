package com.taldezo.iam.common.domain.service.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import jakarta.inject.Inject;

/**
 * No-Op implementation of {@link UserSessionTokenService}.
 */
public final class NopUserSessionTokenService implements UserSessionTokenService {

    @Inject
    public NopUserSessionTokenService() {
    }

    /**
     * Every handler returns without effect, so no token is invalidated on logout, password change
     * or lock.
     */
    @Override
    public void handleLogout(UserId userId) {
        // do not handle logout
    }

    @Override
    public void handlePasswordChange(UserId userId) {
        // do not handle change of user password
    }

    @Override
    public void handleUserLocked(UserId userId) {
        // do not handle locked user
    }
}
