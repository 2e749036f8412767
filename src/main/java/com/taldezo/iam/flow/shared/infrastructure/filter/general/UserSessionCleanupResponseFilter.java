/*
 * Clears the user session and logs out after the response is built, but only once that session has
 * reached TERMINATED status. The checks run in order: configuration active, then session lock
 * held, then status. Any failed check returns with nothing changed, so the session is read only
 * when the first two pass. All dependencies come through providers that are resolved inside
 * filter, not at construction.
 */
package com.taldezo.iam.flow.shared.infrastructure.filter.general;

import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.common.application.service.user.LogoutService;
import com.taldezo.iam.common.domain.model.session.IamSessionLock;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * JAX-RS runs response filters in descending priority, so at 9000 this runs before
 * UserPrincipalSaveFilter (801) and FlowSessionCleanupResponseFilter (165).
 */
@Provider
@Priority(FilterPriority.BOTTOM)
public class UserSessionCleanupResponseFilter implements ContainerResponseFilter {
    /**
     * Each provider is resolved inside filter, so every call looks up the lock, session, logout
     * service and configuration afresh instead of holding instances from construction.
     */
    private final jakarta.inject.Provider<IamSessionLock> sessionLock;
    private final jakarta.inject.Provider<UserSession> userSession;
    private final jakarta.inject.Provider<LogoutService> logoutService;
    private final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData;

    @Inject
    public UserSessionCleanupResponseFilter(jakarta.inject.Provider<IamSessionLock> sessionLock,
                                            jakarta.inject.Provider<UserSession> userSession,
                                            jakarta.inject.Provider<LogoutService> logoutService,
                                            jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData) {
        this.sessionLock = sessionLock;
        this.userSession = userSession;
        this.logoutService = logoutService;
        this.configurationMetaData = configurationMetaData;
    }

    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) {
        // This is checked first, so when configuration is absent or inactive the lock and session
        // are never looked up.
        if (!configurationMetaData.get().isPresentAndActive()) {
            return;
        }
        // Only the request holding the session lock may clear the session.
        if (!sessionLock.get().acquired()) {
            // Without the lock, a terminated session stays as it is until a later request that
            // holds the lock.
            return;
        }
        // Only a TERMINATED session is cleared and logged out; every other status leaves the
        // session unchanged.
        if (userSession.get().getStatus() == UserSessionStatus.TERMINATED) {
            logoutService.get().clearUserSessionAndLogOut();
        }
    }
}
