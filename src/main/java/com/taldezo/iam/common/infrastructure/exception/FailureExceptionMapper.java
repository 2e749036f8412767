/*
 * Maps a FailureException to a 500 response without an error code, using the base pipeline, and
 * logs the stack trace at error level on every call.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class FailureExceptionMapper extends BaseExceptionMapper<FailureException> {

	@Inject
	public FailureExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, uriInfo);
	}

	@Override
	protected boolean shouldLogStacktraceAsError(FailureException exception) {
		return true;
	}
}
