/*
 * Answers an ExternalServiceUnavailableException with a 500 response and the
 * EXTERNAL_SERVICE_UNAVAILABLE code, built by the base mapper. It overrides only the logging step,
 * which writes a fatal entry under the external service log type.
 */
package com.taldezo.iam.common.infrastructure.exception.external.service;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.exception.ExternalServiceUnavailableException;
import com.taldezo.iam.common.infrastructure.exception.BaseExceptionMapper;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Mapper of {@link ExternalServiceUnavailableException}s
 */
@Provider
public final class ExternalServiceUnavailableExceptionMapper extends BaseExceptionMapper<ExternalServiceUnavailableException> {

	@Inject
	public ExternalServiceUnavailableExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, IamRestErrorCode.EXTERNAL_SERVICE_UNAVAILABLE, uriInfo);
	}

	@Override
	protected void logException(ExternalServiceUnavailableException exception, ErrorData data) {
		// Only the message is logged, passed through LogUtil.logSafeString. No server URI is taken
		// from this exception type, unlike the email, RADIUS and similar mappers.
		LOG.fatal(LogTypes.EXTERNAL_SERVICE_ACCESS,
				String.format("Exception from calling an external service: %s", LogUtil.logSafeString(exception.getMessage())));
		// The error data and stack trace are also written at debug level, but only when debug is
		// enabled and shouldLogStacktraceAsError returns false for this exception.
		if (LOG.isDebugEnabled() && !shouldLogStacktraceAsError(exception)) {
			LOG.debug(data.toString(), exception);
		}
	}

}
