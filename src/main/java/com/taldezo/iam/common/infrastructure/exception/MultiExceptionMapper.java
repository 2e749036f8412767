/*
 * Unwraps an HK2 MultiException and answers with the response of whichever registered mapper
 * Jersey finds for its cause. When Jersey finds none, it falls back to the base mapper with 500
 * Internal Server Error. The same mapper lookup also feeds the base mapper's decision on whether
 * the stack trace is logged as an error.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import org.glassfish.hk2.api.MultiException;
import org.glassfish.jersey.spi.ExceptionMappers;

@Provider
public class MultiExceptionMapper extends BaseExceptionMapper<MultiException> {
    private final jakarta.inject.Provider<ExceptionMappers> exceptionMappers;

    @Inject
    public MultiExceptionMapper(jakarta.inject.Provider<ExceptionMappers> exceptionMappers,
                                jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.INTERNAL_SERVER_ERROR, uriInfo);
        this.exceptionMappers = exceptionMappers;
    }

    @Override
    public Response toResponse(MultiException exception) {
        Throwable cause = exception.getCause();
        // The cause goes to its own mapper, so a wrapped NotFoundException yields that mapper's
        // 404 instead of 500. The fallback hands the whole MultiException, not the cause, to the
        // base mapper.
        return findExceptionMapper(cause).map(mapper -> mapper.toResponse(cause))
                .orElseGet(() -> super.toResponse(exception));
    }

    @Override
    protected boolean shouldLogStacktraceAsError(MultiException exception) {
        // This returns false only when the cause both has a mapper and is a FailureException or
        // ViolationException. A cause with no mapper gives true, and so does a mapped cause of any
        // other type.
        return !hasExceptionMapperForCause(exception) || !containsIamExceptionAsCause(exception);
    }

    private boolean hasExceptionMapperForCause(MultiException exception) {
        return findExceptionMapper(exception.getCause()).isPresent();
    }

    private boolean containsIamExceptionAsCause(MultiException exception) {
        return exception.getCause() instanceof FailureException
                || exception.getCause() instanceof ViolationException;
    }

    private Optional<ExceptionMapper<Throwable>> findExceptionMapper(Throwable cause) {
        // Jersey's findMapping returns null when no mapper fits the throwable, and ofNullable
        // turns that into an empty Optional for the callers above.
        return Optional.ofNullable(exceptionMappers.get().findMapping(cause));
    }
}
