/*
 * Handles a Guice CreationException by passing its cause to whichever registered Jersey mapper
 * matches that cause. When there is no cause or no matching mapper, it falls back to the base 500
 * response without a code. The stack trace is logged at error level only in that fallback case.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.google.inject.CreationException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import org.glassfish.jersey.spi.ExceptionMappers;

@Provider
public class CreationExceptionMapper extends BaseExceptionMapper<CreationException> {

	/**
	 * Resolved through the provider on each lookup, not at construction.
	 */
	private final jakarta.inject.Provider<ExceptionMappers> exceptionMappers;

	@Inject
	public CreationExceptionMapper(jakarta.inject.Provider<ExceptionMappers> exceptionMappers,
	                               jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, uriInfo);
		this.exceptionMappers = exceptionMappers;
	}

	@Override
	public Response toResponse(CreationException exception) {
		var cause = exception.getCause();
		// A delegate's response is returned as it is, so the base mapping and logging do not run
		// for this exception.
		return getExceptionMapper(cause)
				.map(mapper -> mapper.toResponse(cause))
				.orElseGet(() -> super.toResponse(exception));
	}

	@Override
	protected boolean shouldLogStacktraceAsError(CreationException exception) {
		// True only when no mapper exists for the cause, which is exactly when the base fallback
		// runs.
		return getExceptionMapper(exception.getCause()).isEmpty();
	}

	private Optional<ExceptionMapper<Throwable>> getExceptionMapper(Throwable cause) {
		if (cause == null) {
			return Optional.empty();
		}
		// A null result from findMapping becomes an empty Optional, which triggers the fallback.
		return Optional.ofNullable(exceptionMappers.get().findMapping(cause));
	}
}
