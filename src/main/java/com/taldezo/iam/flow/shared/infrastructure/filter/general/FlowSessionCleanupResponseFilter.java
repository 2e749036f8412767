/*
 * Ends a flow session that has terminated, once the response for a request is ready. It runs as a
 * JAX-RS response filter. Two guards come first: the configuration must be present and active, and
 * the current request must hold the session lock. Only then does it ask the multi-flow manager to
 * destroy and clear the terminated flow session.
 */
package com.taldezo.iam.flow.shared.infrastructure.filter.general;

import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.common.domain.model.session.IamSessionLock;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * Destroys and clears a terminated flow session.
 */
@Provider
@Priority(FilterPriority.SESSION_CLEANUP)
public final class FlowSessionCleanupResponseFilter implements ContainerResponseFilter {
    /**
     * Dependencies are held as Providers and resolved with get() when the filter runs, not when it
     * is built, so each request gets the instances from its own scope.
     */
    private final jakarta.inject.Provider<IamSessionLock> sessionLock;
    private final jakarta.inject.Provider<MultiFlowManager> multiFlowManager;
    private final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData;

    @Inject
    public FlowSessionCleanupResponseFilter(jakarta.inject.Provider<IamSessionLock> sessionLock,
                                            jakarta.inject.Provider<MultiFlowManager> multiFlowManager,
                                            jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData) {
        this.sessionLock = sessionLock;
        this.multiFlowManager = multiFlowManager;
        this.configurationMetaData = configurationMetaData;
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) {
        // With no active configuration there is no flow state to clean up, so the response passes
        // through unchanged.
        if (!configurationMetaData.get().isPresentAndActive()) {
            return;
        }
        // Session state is only changed while this request holds the lock, so a request without it
        // never tears down a session that another request may be using.
        if (!sessionLock.get().acquired()) {
            return;
        }
        // The check for a terminated session belongs to the manager, so this call can run after
        // any request that passes both guards.
        multiFlowManager.get().destroyAndClearTerminatedFlowSession();
    }

}
