/*
 * Stateless helper that reads the method and path from the JAX-RS request context.
 */
package com.taldezo.iam.common.infrastructure.filter.auth;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;

import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Gives the action that RequestAuthorizationFilter checks: the HTTP method, a space, then the
 * request path below the REST application with a leading slash, e.g. "GET /users/1".
 */
public final class RequestActionExtractor {

    public static String extractRequestAction(ContainerRequestContext requestContext) {
        String method = requestContext.getMethod();
        String path = requestContext.getUriInfo().getPath();
        // getPath is relative to the application base, so UrlUtils joins it to "/" to form the
        // action's path.
        return method + " " + UrlUtils.appendPathElementToUrl("/", path);
    }

    private RequestActionExtractor() {
    }
}
