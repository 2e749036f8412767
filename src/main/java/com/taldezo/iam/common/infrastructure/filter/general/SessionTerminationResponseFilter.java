/*
 * After each resource invocation, it asks the SessionService from the provider whether the current
 * session is marked for termination and, if it is, terminates it. Since response filters run in
 * descending priority, at 170 it runs before EnterExitFilter (160) logs the exit line.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.common.domain.service.SessionService;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * Terminates the current session if it is marked for termination.
 */
@Provider
@Priority(FilterPriority.SESSION_TERMINATION)
public final class SessionTerminationResponseFilter implements ContainerResponseFilter {

    private final jakarta.inject.Provider<SessionService> sessionService;

    @Inject
    public SessionTerminationResponseFilter(jakarta.inject.Provider<SessionService> sessionService) {
        this.sessionService = sessionService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        if (sessionService.get().isSessionMarkedForTermination()) {
            sessionService.get().terminateSession();
        }
    }

}
