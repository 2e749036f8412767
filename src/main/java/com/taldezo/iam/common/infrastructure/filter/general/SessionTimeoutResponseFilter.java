/*
 * After each resource invocation, it sets the idle timeout of the existing HTTP session from the
 * configured SessionTimeoutSettings, so the value is applied on every response.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.common.domain.model.session.SessionTimeoutSettings;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * Sets the session idle timeout in the servlet container.
 */
@Provider
@Priority(FilterPriority.HTTP_SESSION_TIMEOUT)
public class SessionTimeoutResponseFilter implements ContainerResponseFilter {

    private final jakarta.inject.Provider<HttpServletRequest> request;

    private final jakarta.inject.Provider<SessionTimeoutSettings> sessionTimeoutSettings;

    @Inject
    public SessionTimeoutResponseFilter(jakarta.inject.Provider<HttpServletRequest> request,
                                        jakarta.inject.Provider<SessionTimeoutSettings> sessionTimeoutSettings) {
        this.request = request;
        this.sessionTimeoutSettings = sessionTimeoutSettings;
    }

    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) {
        // getSession(false) never creates a session, so requests without one are left as they are.
        HttpSession session = request.get().getSession(false);
        if (session != null) {
            // The Duration is truncated to whole seconds, so 90 minutes gives 5400.
            // Math.toIntExact throws ArithmeticException if the seconds exceed the int range.
            // Under the Servlet API, a value of zero or less means the session never times out.
            session.setMaxInactiveInterval(Math.toIntExact(sessionTimeoutSettings.get().idleTimeout().getSeconds()));
        }
    }

}
