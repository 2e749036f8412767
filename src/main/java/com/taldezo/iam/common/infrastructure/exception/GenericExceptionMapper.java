/*
 * Maps any Exception that reaches it to a 500 response without an error code through the base
 * pipeline, and always logs the stack trace at error level because shouldLogStacktraceAsError
 * returns true.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class GenericExceptionMapper extends BaseExceptionMapper<Exception> {

	protected static final ELogger LOG = ELoggerFactory.getLogger(GenericExceptionMapper.class);

	@Inject
	public GenericExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, uriInfo);
	}

	@Override
	protected boolean shouldLogStacktraceAsError(Exception exception) {
		return true;
	}
}
