package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Behavior logic with which the handling of multiple sessions for a user is disabled.
 */
public class DisabledExistingUserSessionBehaviorLogic implements ExistingUserSessionBehaviorLogic {

    /**
     * Neither login nor logout reads or writes any persisted WAF session id.
     */
    @Override
    public void handleLogin(UserId username) {
        // nothing to do
    }

    @Override
    public void handleLogout(UserId username) {
        // nothing to do
    }
}
