package com.taldezo.iam.common.infrastructure.util;

import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Helper methods for {@link ContainerRequestContext container request contexts}.
 */
public final class ContainerRequestContexts {

    private ContainerRequestContexts() {
    }

    /**
     * Create a string representation of current invocation from the given {@link ContainerRequestContext}. Does not
     * contain any header or payload.
     *
     * @param requestContext the request context
     * @return string representation of invocation
     */
    public static String invocationOf(final ContainerRequestContext requestContext) {
        // Method, a space, then the absolute request URI. The query string is left out, so query
        // parameters never end up in log output built from this.
        return requestContext.getMethod() + " " + requestContext.getUriInfo().getAbsolutePath();
    }
}
