/*
 * Unwraps a Guice ProvisionException and, when Jersey knows a mapper for its cause, returns that
 * mapper's response. Otherwise the base mapper answers with 501 Not Implemented.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.google.inject.ProvisionException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import org.glassfish.jersey.spi.ExceptionMappers;

@Provider
public class ProvisionExceptionMapper extends BaseExceptionMapper<ProvisionException> {
    private final jakarta.inject.Provider<ExceptionMappers> exceptionMappers;

    @Inject
    public ProvisionExceptionMapper(jakarta.inject.Provider<ExceptionMappers> exceptionMappers,
            jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
        super(Response.Status.NOT_IMPLEMENTED, uriInfo);
        this.exceptionMappers = exceptionMappers;
    }

    @Override
    public Response toResponse(ProvisionException exception) {
        Throwable cause = exception.getCause();
        // A ProvisionException whose cause is a ServiceConfigurationException yields that mapper's
        // 501 and its own log line. A cause with no mapper instead falls back to the base mapper
        // for the whole ProvisionException.
        return findExceptionMapper(cause).map(mapper -> mapper.toResponse(cause))
                .orElseGet(() -> super.toResponse(exception));
    }

    private Optional<ExceptionMapper<Throwable>> findExceptionMapper(Throwable cause) {
        // findMapping yields null when no mapper fits the cause, and ofNullable keeps that as an
        // empty Optional so that orElseGet runs.
        return Optional.ofNullable(exceptionMappers.get().findMapping(cause));
    }
}
