package com.taldezo.iam.common.infrastructure.filter.general;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.util.Date;

/**
 * Sets response headers to prevent client-side caching. Setting the request property
 * {@link #DISABLE_CACHE_CONTROL_OVERRIDE} via {@link ContainerRequestContext#setProperty} skips setting the
 * {@code Cache-Control} header.
 */
@Provider
@Priority(FilterPriority.HEADERS_4)
public final class NoCacheFilter implements ContainerResponseFilter {

    /**
     * If property with this key is set in the context, then the filter will not set `Cache-Control` header.
     */
    public static final String DISABLE_CACHE_CONTROL_OVERRIDE = "disable-cache-control-override";

    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) {
        // Under HTTP caching rules an invalid Expires value such as "0" counts as already expired.
        responseContext.getHeaders().putSingle(HttpHeaders.EXPIRES, "0"); // must NOT be considered FRESH
        responseContext.getHeaders().putSingle(HttpHeaders.LAST_MODIFIED, new Date());

        // Only Boolean.TRUE skips the override; any other value or no property still sets
        // Cache-Control. Expires and Last-Modified are always set.
        if (Boolean.TRUE.equals(requestContext.getProperty(DISABLE_CACHE_CONTROL_OVERRIDE))) {
            return;
        }

        // "no-store" prevents the storage of sensitive responses
        responseContext.getHeaders()
                .putSingle(HttpHeaders.CACHE_CONTROL, "no-store, no-cache, must-revalidate");
    }

}
