/*
 * Limits every request with a non-empty relative path to callers connecting from a loopback
 * address and answers all others with a forbidden error response. The remote address reported by
 * the servlet request is parsed into an InetAddress. If it cannot be parsed, the request is also
 * rejected, with the exception message in the log text.
 */
package com.taldezo.iam.common.infrastructure.filter.health;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Provider
@Priority(FilterPriority.APPLICATION_3)
public final class InternalReadinessRequestFilter implements ContainerRequestFilter {
    private final HttpServletRequest servletRequest;

    @Inject
    InternalReadinessRequestFilter(@Context final HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // A request for the root path passes from any caller; only sub-paths are limited to local
        // callers.
        if ("".equals(requestContext.getUriInfo().getPath())) {
            return;
        }

        try {
            InetAddress address = InetAddress.getByName(servletRequest.getRemoteAddr());

            if (!address.isLoopbackAddress()) {
                requestContext.abortWith(forbidden(address.toString()));
            }
        } catch (final UnknownHostException e) {
            requestContext.abortWith(forbidden(e.getMessage()));
        }
    }

    private static Response forbidden(final String message) {
        return ErrorResponse.forbidden().log("Blocking request not originating from global health endpoint: "
                + message).build().toResponse();
    }
}
