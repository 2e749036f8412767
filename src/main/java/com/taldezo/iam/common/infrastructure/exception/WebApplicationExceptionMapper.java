/*
 * Maps any WebApplicationException through the shared base mapper, but copies the HTTP status from
 * the exception's own response into the error data.
 */
package com.taldezo.iam.common.infrastructure.exception;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.inject.Inject;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Mapper for {@link WebApplicationException}s
 *
 * The status of the error is taken from the exception's response.
 *
 */
@Provider
public final class WebApplicationExceptionMapper extends BaseExceptionMapper<WebApplicationException> {

	@Inject
	public WebApplicationExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		// The 500 given here is only the default, because mapStatus replaces it. An exception
		// whose response has status 404 ends up as 404.
		super(Response.Status.INTERNAL_SERVER_ERROR, uriInfo);
	}

	@Override
	protected void mapStatus(WebApplicationException exception, ErrorData data) {
		data.setStatus(exception.getResponse().getStatus());
	}

	@Override
	protected boolean shouldLogStacktraceAsError(WebApplicationException exception) {
		// Returns true for every exception, whatever its status, so each one is marked as having
		// its stack trace logged as an error.
		return true;
	}

}
