/*
 * Answers a ClientErrorException with an error response that reuses the exception's own HTTP
 * status, and logs one info line with the request path and the exception message; no error entry
 * is added to the response body.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.apache.commons.lang3.Strings;

@Provider
public final class ClientErrorExceptionMapper implements ExceptionMapper<ClientErrorException> {

	private static final ELogger LOG = ELoggerFactory.getLogger(ClientErrorExceptionMapper.class);

	private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

	@Inject
	public ClientErrorExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		this.uriInfo = uriInfo;
	}

	@Override
	public Response toResponse(ClientErrorException exception) {
		// The path gets a leading "/" when it lacks one, so "login" is logged as "/login", and is
		// then quoted through LogUtil.
		String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));

		LOG.info(LogTypes.REST_EXCEPTION_HANDLER, "Answered call to " + requestPath + " with " + exception.getMessage());

		// The status is copied from the exception's response, so an exception carrying 404
		// produces a 404 response here.
		return ErrorResponse.builder()
			.status(Response.Status.fromStatusCode(exception.getResponse().getStatus()))
			.build()
			.toResponse();
	}
}
