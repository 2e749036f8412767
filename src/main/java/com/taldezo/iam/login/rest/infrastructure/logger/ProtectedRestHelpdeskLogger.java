/*
 * Stamps helpdesk log entries with the id of the user of the current protected request, then hands
 * that id, the message and its arguments to the shared helpdesk logger.
 */
package com.taldezo.iam.login.rest.infrastructure.logger;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class ProtectedRestHelpdeskLogger implements ProtectedHelpdeskLogger {

    private final Provider<PrincipalInfo> principalInfo;
    private final HelpdeskLogger logger;

    @Inject
    public ProtectedRestHelpdeskLogger(Provider<PrincipalInfo> principalInfo, HelpdeskLogger logger) {
        this.principalInfo = principalInfo;
        this.logger = logger;
    }

    @Override
    public void log(String message, Object... args) {
        logger.log(userId().getValue(), message, args);
    }

    private UserId userId() {
        // The provider is asked again on each call, so every entry carries the principal active
        // when it is logged, not one fixed at construction.
        return principalInfo.get().tryGetAuthenticatedIdentity().id();
    }
}
