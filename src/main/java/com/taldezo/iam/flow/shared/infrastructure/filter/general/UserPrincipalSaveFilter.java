/*
 * Saves the user principal after a request has been handled, as a JAX-RS response filter. It uses
 * the same guards as the session cleanup filter: an active configuration and a held session lock.
 * It also skips the save when the response was built from an exception. The save itself runs
 * inside RestFilters.withExceptionHandling, which is given the response context, so that helper
 * decides how a failing save affects the response.
 */
package com.taldezo.iam.flow.shared.infrastructure.filter.general;

import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.common.domain.model.session.IamSessionLock;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.common.infrastructure.util.RestFilters;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ContainerResponse;

/**
 * Priority 801 sets where this filter runs relative to the other response filters registered with
 * numeric priorities.
 */
@Provider
@Priority(801)
public final class UserPrincipalSaveFilter implements ContainerResponseFilter {
    private static final ELogger LOG = ELoggerFactory.getLogger(UserPrincipalSaveFilter.class);
    private final jakarta.inject.Provider<IamSessionLock> sessionLock;
    private final jakarta.inject.Provider<UserPrincipalService> userPrincipalService;
    private final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData;

    @Inject
    public UserPrincipalSaveFilter(jakarta.inject.Provider<IamSessionLock> sessionLock,
                                   jakarta.inject.Provider<UserPrincipalService> userPrincipalService,
                                   jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData) {
        this.sessionLock = sessionLock;
        this.userPrincipalService = userPrincipalService;
        this.configurationMetaData = configurationMetaData;
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) {
        // The principal is only saved while a configuration is present and active.
        if (!configurationMetaData.get().isPresentAndActive()) {
            return;
        }
        // Without the session lock, this request must not write session-bound principal state.
        if (!sessionLock.get().acquired()) {
            return;
        }
        // in case an exception occurred in a previous step, all of this should be skipped
        if (isMappedFromException(containerResponseContext)) {
            LOG.debug("Skipping save filter since an exception occurred.");
            return;
        }

        // The principal service is resolved only here, after all guards pass, so requests that
        // skip the save never create it.
        RestFilters.withExceptionHandling(containerResponseContext,
                () -> userPrincipalService.get().savePrincipal());
    }

    private static boolean isMappedFromException(ContainerResponseContext containerResponseContext) {
        // This cast requires the Jersey implementation of the response context.
        // isMappedFromException is true when an exception mapper produced the response.
        return ((ContainerResponse) containerResponseContext).isMappedFromException();
    }
}
