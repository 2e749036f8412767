/*
 * Stamps each request with its start time on entry and, if debug is enabled, logs "Entering"
 * followed by the invocation text. On exit, if info is enabled, it logs "Exiting", the same
 * invocation text, the status, the elapsed milliseconds and any client-error IDs from the response
 * entity. The two filter methods share only the request property holding the start time. An exit
 * line is written only when the request side ran first on the same context. FilterPriority sets
 * this filter's request side after the log context is initialized and its response side before
 * that context is cleared.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import ch.ergon.restal.jsonapi.document.error.ErrorData;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;

import com.taldezo.iam.base.infrastructure.error.ErrorDatas;
import com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Strings;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Logs incoming and outgoing REST requests at debug and info level.
 */
@Provider
@Priority(FilterPriority.ENTER_EXIT)
public class EnterExitFilter implements ContainerRequestFilter, ContainerResponseFilter {

    /**
     * The request filter stores a long millisecond timestamp under this key, and the response
     * filter reads it back.
     */
    private static final String ENTERED_AT_PROPERTY = "enteredAt";

    private static final ELogger LOG = ELoggerFactory.getLogger(EnterExitFilter.class);


    @Override
    public void filter(ContainerRequestContext requestContext) {
        // The timestamp is stored even when debug logging is off, because the exit line at info
        // level needs it.
        requestContext.setProperty(ENTERED_AT_PROPERTY, System.currentTimeMillis());
        if (LOG.isDebugEnabled()) {
            var sb = new StringBuilder("Entering ");
            appendRequestInfo(requestContext, sb);
            LOG.debug(sb);
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) {
        if (!LOG.isInfoEnabled()) {
            return;
        }

        Object entered = requestContext.getProperty(ENTERED_AT_PROPERTY);
        // Without a stored timestamp no exit line is written; the instanceof check also rejects
        // null.
        if (!(entered instanceof Number)) {
            return;
        }

        var sb = new StringBuilder("Exiting ");
        appendRequestInfo(requestContext, sb);
        sb.append(" [");
        sb.append("status=").append(responseContext.getStatus()).append(", ");
        // For example, entered at 1000 and now 1250 gives "elapsed=250ms".
        long elapsed = System.currentTimeMillis() - ((Number) entered).longValue();
        sb.append("elapsed=").append(elapsed).append("ms");
        Object entity = responseContext.getEntity();
        getErrorIds(entity).ifPresent(errorIds -> {
            sb.append(", ");
            sb.append("errorID=");
            sb.append(errorIds);
        });
        sb.append("]");
        LOG.info(sb);
    }

    private void appendRequestInfo(ContainerRequestContext requestContext, StringBuilder sb) {
        sb.append(ContainerRequestContexts.invocationOf(requestContext));
    }

    /**
     * Joins, with commas, the non-empty IDs of errors that pass ErrorDatas::is4xxStatus, so IDs
     * "a", null and "b" give "a,b". Any other entity, including null, or a document with no
     * qualifying ID yields empty, and then no errorID part is appended.
     */
    private static Optional<String> getErrorIds(Object entity) {
        if (entity instanceof ErrorDocument errorDocument) {
            String errorIds = errorDocument.getErrors().stream()
                    .filter(ErrorDatas::is4xxStatus)
                    .map(ErrorData::getId)
                    .filter(errorData -> !Strings.isNullOrEmpty(errorData))
                    .collect(Collectors.joining(","));
            return errorIds.isBlank() ? Optional.empty() : Optional.of(errorIds);
        } else {
            return Optional.empty();
        }
    }

}
