/*
 * Answers the server-unavailable exception declared below with a 500 response and the
 * EXTERNAL_SERVICE_UNAVAILABLE code, built by the base mapper. Only the logging step is replaced:
 * it writes a fatal entry under this server's own log type.
 */
package com.taldezo.iam.common.infrastructure.exception.external.service;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.exception.FuturaeServerUnavailableException;
import com.taldezo.iam.common.infrastructure.exception.BaseExceptionMapper;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Mapper for {@link FuturaeServerUnavailableException}s
 *
 */
@Provider
public final class FuturaeServerUnavailableExceptionMapper extends BaseExceptionMapper<FuturaeServerUnavailableException> {

	@Inject
	public FuturaeServerUnavailableExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, IamRestErrorCode.EXTERNAL_SERVICE_UNAVAILABLE, uriInfo);
	}

	@Override
	protected void logException(FuturaeServerUnavailableException exception, ErrorData data) {
		// The entry names the server through the exception's getLogSafeUri and passes the message
		// through LogUtil.logSafeString, so both values are made log-safe before formatting.
		LOG.fatal(LogTypes.FUTURAE_SERVER_ACCESS,
				String.format("Exception from calling a Futurae server at %s: %s", exception.getLogSafeUri(),
						LogUtil.logSafeString(exception.getMessage())));
		// The error data and stack trace are repeated at debug level only when debug is enabled
		// and shouldLogStacktraceAsError returns false for this exception.
		if (LOG.isDebugEnabled() && !shouldLogStacktraceAsError(exception)) {
			LOG.debug(data.toString(), exception);
		}
	}

}
