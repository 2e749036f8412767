package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Defines how existing WAF sessions of a user are handled upon login and logout.
 */
public interface ExistingUserSessionBehaviorLogic {

    /**
     * In the implementations here, the username is used only in log messages.
     */
    void handleLogin(UserId username);

    void handleLogout(UserId username);

}
