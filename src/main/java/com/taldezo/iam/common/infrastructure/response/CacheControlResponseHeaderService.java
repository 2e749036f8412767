/*
 * Contract for adding a Cache-Control header to a response builder, given the current request
 * context.
 */
package com.taldezo.iam.common.infrastructure.response;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;

public interface CacheControlResponseHeaderService {
	Response.ResponseBuilder setCacheControlHeader(Response.ResponseBuilder defaultResponse, ContainerRequestContext requestContext);
}
