package com.taldezo.iam.common.infrastructure.util;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.ws.rs.container.ContainerResponseContext;

/**
 * Helper utility for implementing Jax-Rs request filters.
 */
public final class RestFilters {

    private static final ELogger LOG = ELoggerFactory.getLogger(RestFilters.class);

    private RestFilters() {
    }

    /**
     * Executes the given action in a try catch block. Any exception will be caught logged and added to the response context.
     *
     * @param responseContext container for the response
     * @param filterExecution body executed in a try catch. Exceptions are caught and added to the response.
     */
    public static void withExceptionHandling(final ContainerResponseContext responseContext, final Runnable filterExecution) {
        // Runnable cannot throw checked exceptions, so this only catches runtime exceptions.
        // Errors are not caught and still propagate.
        try {
            filterExecution.run();
        } catch (Exception e) {
            LOG.error(LogTypes.REST_EXCEPTION_HANDLER, "Failed to carry out an operation in a REST filter.", e);
            // Whatever response the filter had set up is replaced with a 500 error.
            ErrorResponse.internalServerError().build().applyTo(responseContext);
        }
    }
}
