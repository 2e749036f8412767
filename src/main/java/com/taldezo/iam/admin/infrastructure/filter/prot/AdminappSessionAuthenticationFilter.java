/*
 * Runs as a JAX-RS request filter on each request. When the injected Adminapp session is
 * authenticated, it replaces the request's security context with one built from the session's
 * authentee and the previous context, then records the admin's id and provided username in the log
 * context. An unauthenticated session leaves the request unchanged apart from a debug log entry.
 */
package com.taldezo.iam.admin.infrastructure.filter.prot;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * This filter makes sure that
 *
 *   - in case of an authenticated Adminapp session, the security context of the request
 *     is set from the session's authentee.
 *
 *   - In case of an authenticated Adminapp session, the LogContext (for the UID and PROVIDED_UID)
 *     is enriched.
 */
@Provider
@Priority(FilterPriority.PRE_AUTHENTICATION)
public class AdminappSessionAuthenticationFilter implements ContainerRequestFilter
{
    private static final ELogger LOG = ELoggerFactory.getLogger(AdminappSessionAuthenticationFilter.class);

    /**
     * Held as a Provider so that each get() call resolves the session while the filter runs, not
     * once when the filter is built.
     */
    private final jakarta.inject.Provider<AdminappSession> session;

    @Inject
    public AdminappSessionAuthenticationFilter(jakarta.inject.Provider<AdminappSession> session)
    {
        this.session = session;
    }

    @Override
    public void filter(ContainerRequestContext requestContext)
    {
        if (session.get().isAuthenticated()) {
            // An authenticated session is expected to carry an admin identity; if the Optional is
            // empty, orElseThrow throws NoSuchElementException and the request fails here.
            UserIdentity admin = session.get().getAuthenticatedAdminIdentity().orElseThrow();
            LOG.debug("Successfully authenticated user " + admin.id()
                    + " for " + ContainerRequestContexts.invocationOf(requestContext));
            // The previous security context is handed in alongside the authentee, and the new
            // context is what later filters and resources get from getSecurityContext.
            requestContext.setSecurityContext(
                    new IamSecurityContext(session.get().getAuthentee().orElseThrow(), requestContext.getSecurityContext()));
            updateLogContext(admin);
        } else {
            LOG.debug("Adminapp session is unauthenticated in REST request "
                    + ContainerRequestContexts.invocationOf(requestContext));
        }
    }

    private static void updateLogContext(UserIdentity admin)
    {
        ELoggerFactory.getLogContext().put("UID", admin.id().getValue());
        ELoggerFactory.getLogContext().put("PROVIDED_UID", admin.providedUsername().getValue());
    }
}
